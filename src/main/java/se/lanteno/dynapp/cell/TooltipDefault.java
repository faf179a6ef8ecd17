/*
 * A tooltip view that inflates its layout, sets the theme's background on itself and styles the
 * text, then shows an icon only if the theme supplies one.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.ViewStyler;

public class TooltipDefault extends RelativeLayout {

	private static final String logTag = TooltipDefault.class.getSimpleName();
	private ImageView iconView;

	public TooltipDefault(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(LayoutIds.tooltip_default, this, true);
		iconView = (ImageView)findViewById(ViewIds.tooltip_icon);
		// The icon starts hidden; applyTheme makes it visible only after setting a non-null
		// drawable, so a theme without tooltipIcon shows text only.
		iconView.setVisibility(View.GONE);
		applyTheme();
	}

	private void applyTheme() {
		ThemeManager themer = ThemeManager2.getTheme(getContext());
		themer.setBackground(getContext(), this, "tooltipBackground");		
        ViewStyler s = new ViewStyler(getContext(),themer,this);
        s.styleText(ViewIds.tooltip_text, "tooltipText");        
        try {
        	// A null image and an IOException both leave the icon hidden; the exception is logged
        	// at debug level and not passed on.
        	Drawable icon = themer.getImage(getContext(), "tooltipIcon"); 
        	if (icon!=null) {
        		iconView.setImageDrawable(icon);
        		iconView.setVisibility(VISIBLE);
        	}
		} catch (IOException e) {
			Log.d(logTag, "Could not find a tooltipIcon, keeping icon hidden.");
		}
	}
	
}
