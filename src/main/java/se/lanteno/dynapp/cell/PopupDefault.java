/*
 * A popup view that inflates its layout into itself and themes the background, title and subtitle
 * under the popup keys.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ViewIds;

public class PopupDefault extends RelativeLayout {

	public PopupDefault(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(LayoutIds.popup_default, this, true);
		applyTheme(ThemeManager2.getTheme(context));
	}

	private void applyTheme(ThemeManager themer) {
		View background = findViewById(ViewIds.popup_background);
		// Each view is null-checked, so a layout may omit any of the three and the rest are still
		// styled.
		if (background!=null) {
			themer.setBackground(getContext(), background, "popup");
		}
		TextView title = (TextView)findViewById(ViewIds.title);
		if (title!=null) {
			// Color and font come from the same key for each view, popupTitle here and
			// popupSubtitle for the detail.
			title.setTextColor(themer.getColor("popupTitle"));
			themer.applyFont(title, "popupTitle");
		}
		TextView detail = (TextView)findViewById(ViewIds.subtitle);
		if (detail!=null) {
			detail.setTextColor(themer.getColor("popupSubtitle"));
			themer.applyFont(detail, "popupSubtitle");
		}
	}
	
}
