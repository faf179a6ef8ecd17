/*
 * A picker row that inflates its layout, styles the two standard text views and, when the XML
 * declares a theme key attribute, applies a state-dependent background under that key.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import se.lanteno.dynapp.AttrIds;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ViewStyler;

public class PickerCell extends LinearLayout {

	private String themeKey;

	public PickerCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(LayoutIds.picker_cell, this, true);
        if (attrs!=null) {
            // The key comes from the styleable attribute at AttrIds.DEFAULT; when it is absent, or
            // the view is built without attributes, themeKey stays null and no state background is
            // set. Recycling returns the TypedArray for reuse, so it must not be read afterwards.
            TypedArray ta = getContext().obtainStyledAttributes(attrs, AttrIds.STYLEABLE_IDS);
            themeKey = ta.getString(AttrIds.DEFAULT);
            ta.recycle();        	
        }
        applyTheme(ThemeManager2.getTheme(getContext()));
    }
	
	public void applyTheme(ThemeManager themer) {
        ViewStyler s = new ViewStyler(getContext(),themer,this);
        s.styleText(android.R.id.text1, "pickerTitle");
        s.styleText(android.R.id.text2, "pickerSubtitle");
        if (themeKey!=null) {
            themer.setStateBackground(getContext(), this, themeKey);
        }
	}
	
}
