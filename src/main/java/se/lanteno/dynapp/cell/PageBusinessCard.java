/*
 * A business card page that inflates its layout and then themes it: a background and two divider
 * lines get theme backgrounds, and eight text views each get a font and color from a named key.
 * Every styled view is looked up by id with no null check, so the layout must contain all of them.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ViewIds;

public class PageBusinessCard extends FrameLayout {

	public PageBusinessCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(LayoutIds.page_business_card, this, true); 
		bindTheme(context);
	}

	private void bindTheme(Context context) {
		ThemeManager themer = ThemeManager2.getTheme(context);
		themer.setBackground(context, findViewById(ViewIds.background), "businessCardBackground");
		// Both divider lines share one key and so get the same background.
		themer.setBackground(context, findViewById(ViewIds.line1), "businessCardLine");
		themer.setBackground(context, findViewById(ViewIds.line2), "businessCardLine");
		styleTextView(themer,ViewIds.title,"businessCardTitle");
		styleTextView(themer,ViewIds.name,"businessCardName");
		styleTextView(themer,ViewIds.info1,"businessCardInfo");
		styleTextView(themer,ViewIds.info2,"businessCardInfo");
		styleTextView(themer,ViewIds.info3,"businessCardInfo");
		styleTextView(themer,ViewIds.info4,"businessCardInfo");
		styleTextView(themer,ViewIds.web_info1,"businessCardWebInfo");
		styleTextView(themer,ViewIds.web_info2,"businessCardWebInfo");
	}

	/**
	 * One key names both the font and the color. Example: businessCardName sets both the name
	 * view's typeface and its text color.
	 */
	private void styleTextView(ThemeManager themer, int viewId, String font) {
		TextView tv = (TextView)findViewById(viewId);
		themer.applyFont(tv,font);
		tv.setTextColor(themer.getColor(font));
	}
}
