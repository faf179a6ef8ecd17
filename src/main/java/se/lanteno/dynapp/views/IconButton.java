/*
 * Radio button that carries an optional icon for StyledRadioGroup to layer onto its background,
 * since the button does not draw the icon itself. Bitmap icons are centred so they are not
 * stretched across the layer.
 */
package se.lanteno.dynapp.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatRadioButton;

public class IconButton extends AppCompatRadioButton
{

	private Drawable	icon;

	public IconButton( Context context )
	{
		super( context );
	}

	public Drawable getIcon()
	{
		return icon;
	}

	public void setIconDrawable( Drawable icon )
	{
		if ( icon instanceof BitmapDrawable )
		{
			BitmapDrawable bd = (BitmapDrawable) icon;
			bd.setGravity( Gravity.CENTER );
		}
		this.icon = icon;
	}
}
