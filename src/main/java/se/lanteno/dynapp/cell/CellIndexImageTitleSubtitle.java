/*
 * A TableCell that uses the index image layout and adds title styling on top of the inherited
 * theme.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ViewIds;

public class CellIndexImageTitleSubtitle extends TableCell {

	public CellIndexImageTitleSubtitle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void applyTheme(ThemeManager themer) {
		// Base styling runs first, so the title font and color set below take precedence over it.
		// The text color changes only when the theme defines tableText; otherwise the title keeps
		// whatever color it already had.
		super.applyTheme(themer);
		TextView titleView = (TextView) findViewById(ViewIds.index_title);
		if (titleView != null) {
			themer.applyFont(titleView, "title");
			if (themer.hasColor("tableText")) {
				titleView.setTextColor(themer.getColor("tableText"));
			}
		}
	}

	@Override
	protected int getLayout() {
		return LayoutIds.cell_index_image_title_subtitle;
	}


}
