/*
 * A flip card whose layout holds a text area; it extends the inherited card theming with a
 * background and a font and color for that text.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ViewIds;

public class PageCardText extends FlipCard {

	public PageCardText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getLayout() {
		return LayoutIds.page_card_text;
	}
	
	@Override
	protected void applyCardTheme() {
		// Base card theming runs first; theme is the field inherited from FlipCard. Each view
		// below is null-checked, so the layout may leave either out.
		super.applyCardTheme();
        View v = findViewById(ViewIds.card_text_background);
        if (v!=null) {
        	theme.setBackground(getContext(), v, "cardTextViewBackground");
        }
        TextView tv =  (TextView)findViewById(ViewIds.card_text);
        if (tv!=null) {
        	theme.applyFont(tv, "cardTextView");
        	tv.setTextColor(theme.getColor("cardTextView"));
        }
        
	}
}
