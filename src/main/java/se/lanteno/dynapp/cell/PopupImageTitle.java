/*
 * A vertical popup that inflates its image and title layout into itself and themes the background
 * and title from the popup keys.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ViewIds;

public class PopupImageTitle extends LinearLayout {

	public PopupImageTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(LayoutIds.popup_image_title, this, true);
		// Vertical orientation stacks the inflated children top to bottom within this
		// LinearLayout.
		this.setOrientation(LinearLayout.VERTICAL);
		applyTheme(ThemeManager2.getTheme(context));
	}

	private void applyTheme(ThemeManager themer) {
		// Both views are null-checked, so the layout may omit either and the other is still
		// styled.
		View background = findViewById(ViewIds.popup_background);
		if (background!=null) {
			themer.setBackground(getContext(), background, "popup");
		}
		TextView title = (TextView)findViewById(ViewIds.title);
		if (title!=null) {
			title.setTextColor(themer.getColor("popupTitle"));
			themer.applyFont(title, "popupTitle");
		}
	}

}
