/*
 * A relative-layout grid cell that inflates its layout into itself and styles a label, title and
 * subtitle from the theme in its constructor.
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

public class GridCellLondon extends RelativeLayout {

	public GridCellLondon(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(LayoutIds.grid_cell_london, this, true);
		applyTheme(ThemeManager2.getTheme(getContext()));
	}

	private void applyTheme(ThemeManager themer) {
        ViewStyler s = new ViewStyler(getContext(),themer,this);
        // The label uses the subtitle's key, so it matches the subtitle's font and color.
        s.styleText(ViewIds.grid_label, "gridCellSubtitle");
        s.styleText(ViewIds.title, "gridCellTitle");
        s.styleText(ViewIds.subtitle, "gridCellSubtitle");
	}

}
