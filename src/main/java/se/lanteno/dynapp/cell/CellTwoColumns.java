/*
 * A relative-layout cell with left and right title and subtitle pairs plus a disclosure indicator,
 * inflated and themed once in its constructor.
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

public class CellTwoColumns extends RelativeLayout {

	public CellTwoColumns(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(LayoutIds.cell_two_columns, this, true);
		applyTheme(ThemeManager2.getTheme(getContext()));
	}

	protected void applyTheme(ThemeManager themer) {
        // The left and right columns use separate theme keys so each side can be styled on its
        // own; the disclosure indicator takes an image under its key rather than a text style.
        ViewStyler s = new ViewStyler(getContext(),themer,this);
        s.styleText(ViewIds.title, "tableText");
        s.styleText(ViewIds.subtitle, "tableDetail");
        s.styleText(ViewIds.right_title, "rightTableText");
        s.styleText(ViewIds.right_subtitle, "rightTableDetail");
        s.setImage(ViewIds.disclosure_indicator, "disclosureIndicator");
	}

}
