/*
 * A frame-layout grid card that inflates its layout into itself and then styles the title and
 * subtitle from the current theme.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.ViewStyler;

public class GridCellCard extends FrameLayout {

	public GridCellCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(LayoutIds.grid_cell_card, this, true);
		// Styling must follow inflation, because the title and subtitle views exist in this view
		// only once the layout has been added.
		bindViews();
	}

	private void bindViews() {
		ThemeManager themer = ThemeManager2.getTheme(getContext());
        ViewStyler s = new ViewStyler(getContext(),themer,this);
        s.styleText(ViewIds.title, "gridCardTitle");
        s.styleText(ViewIds.subtitle, "gridCardSubtitle");
	}
	

}
