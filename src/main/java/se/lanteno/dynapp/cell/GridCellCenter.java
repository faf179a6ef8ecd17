/*
 * A centered grid cell that reuses CenterCell's layout but replaces its theme step with
 * grid-specific title and subtitle keys.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.ViewStyler;

public class GridCellCenter extends CenterCell {

	public GridCellCenter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void applyTheme(ThemeManager themer) {
        ViewStyler s = new ViewStyler(getContext(),themer,this);
        s.styleText(ViewIds.title, "centerGridTitle");
        s.styleText(ViewIds.subtitle, "centerGridSubtitle");
	}

}
