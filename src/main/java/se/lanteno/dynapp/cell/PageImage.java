/*
 * An image page that inflates its layout and themes the title, caption and toolbar from the
 * current theme in the constructor.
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

public class PageImage extends FrameLayout {

	private ThemeManager themer;

	public PageImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
    	inflater.inflate(LayoutIds.page_image, this, true);		
    	// The theme is kept in a field because bindTheme reads it rather than taking it as a
    	// parameter.
    	themer = ThemeManager2.getTheme(context);
    	bindTheme();
	}

	private void bindTheme() {
		// The title view receives both a background and text styling; the title and caption are
		// used without null checks, so the layout must contain them.
		themer.setBackground(getContext(),findViewById(ViewIds.title),"pageTitleBackground");        
	    TextView pageTitle = (TextView)findViewById(ViewIds.title);
		themer.applyFont(pageTitle, "pageTitle");
		pageTitle.setTextColor(themer.getColor("pageTitle"));

	    TextView pageCaption = (TextView)findViewById(ViewIds.caption);
		themer.applyFont(pageCaption, "pageCaption");
		pageCaption.setTextColor(themer.getColor("pageCaption"));
		themer.setBackground(getContext(),findViewById(ViewIds.toolbar),"pageToolbarBackground");
	}
	
}
