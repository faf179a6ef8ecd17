/*
 * Toggles whether an EditText accepts input, stashing its input type in a view tag while disabled
 * and restoring it on enable.
 */
package se.lanteno.dynapp.views;

import android.text.InputType;
import android.widget.EditText;

import se.lanteno.dynapp.ViewIds;

public class InputFocusHelper
{

	public static void setInputEnabled( EditText editText, boolean enabled )
	{
		// Focusability is the enabled marker, so returning early keeps a repeated disable from
		// overwriting the saved type with TYPE_NULL.
		if ( editText.isFocusable() == enabled )
		{
			return;
		}
		if ( enabled )
		{
			Integer originalInputType = (Integer) editText.getTag( ViewIds.inputTypeTag );
			editText.setInputType( originalInputType != null ? originalInputType : InputType.TYPE_CLASS_TEXT );
			editText.setFocusableInTouchMode( true );
		}
		else
		{
			// remember the input type so it can be restored when input is enabled again
			editText.setTag( ViewIds.inputTypeTag, Integer.valueOf( editText.getInputType() ) );
			editText.setInputType( InputType.TYPE_NULL );
			editText.setFocusable( false );
		}
	}
}
