/*
 * A frame-layout popup that only inflates its image layout into itself in the constructor; it
 * applies no theme styling.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import se.lanteno.dynapp.LayoutIds;

public class PopupImage extends FrameLayout {

	public PopupImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(LayoutIds.popup_image, this, true);
	}

}
