/*
 * A relative-layout cell that inflates the three-row image layout into itself and styles its title
 * and three subtitle text views from the current theme, all during construction.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.ViewStyler;

public class CellThreeRowsWithImage extends RelativeLayout {

	public CellThreeRowsWithImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Inflating with attachToRoot true adds the layout's children to this view, so the ids
		// styled below are found within it.
		LayoutInflater.from(getContext()).inflate(LayoutIds.cell_three_rows_with_image, this, true);
		applyTheme(ThemeManager2.getTheme(getContext()));
	}
	
	protected void applyTheme(ThemeManager themer) {
        ViewStyler s = new ViewStyler(getContext(),themer,this);
        s.styleText(ViewIds.title, "threeRowsTitle");
        // The three subtitles share one theme key, so they get the same font and color.
        s.styleText(ViewIds.subtitle1, "threeRowsSubtitle");
        s.styleText(ViewIds.subtitle2, "threeRowsSubtitle");
        s.styleText(ViewIds.subtitle3, "threeRowsSubtitle");
	}
	
}
