/*
 * A single-column business card page that inflates its layout into itself and themes it in the
 * constructor: one background view plus eight text views styled through a ViewStyler.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.ViewStyler;

/**
 * Single column business card layout
 *
 */
public class PageBusinessCardOneColumn extends FrameLayout {

	public PageBusinessCardOneColumn(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
    	// With a root and attachToRoot true, inflate returns the root, so v is this view and the
    	// styler searches this view's children.
    	View v = inflater.inflate(LayoutIds.page_business_card_one_column, this, true);
		bindTheme(context,v);
	}

	private void bindTheme(Context context, View v) {
		ThemeManager themer = ThemeManager2.getTheme(context);
        ViewStyler s = new ViewStyler(context,themer,v);
		// The background is set on the theme directly, since the styler is used here only for
		// text.
		themer.setBackground(context, findViewById(ViewIds.background), "businessCardBackground");
        s.styleText(ViewIds.title, "businessCardTitle");
        s.styleText(ViewIds.name, "businessCardName");
        s.styleText(ViewIds.info1, "businessCardInfo");
        s.styleText(ViewIds.info2, "businessCardInfo");
        s.styleText(ViewIds.info3, "businessCardInfo");
        s.styleText(ViewIds.info4, "businessCardInfo");
        s.styleText(ViewIds.web_info1, "businessCardWebInfo");
        s.styleText(ViewIds.web_info2, "businessCardWebInfo");
	}

}
