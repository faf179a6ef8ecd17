/*
 * Shows an image with a title whose font, color and optional background come from the theme, and
 * whose horizontal alignment can be set from a JSON configuration. The constructor inflates the
 * layout, caches the title view and themes it; setConfiguration later changes only the title's
 * gravity.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

import se.lanteno.dynapp.Configurable;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;

public class GridCellImageTitle extends RelativeLayout implements Configurable {

	/**
	 * Cached once in init and read by both applyTheme and setConfiguration.
	 */
	private TextView titleView;

	public GridCellImageTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(LayoutIds.grid_cell_image_title, this, true);
		titleView = (TextView)findViewById(ViewIds.title);
		applyTheme(ThemeManager2.getTheme(context));
	}
	
    private void applyTheme(ThemeManager themer) {
    	// If the layout lacks a title view, no theming happens at all.
    	if (titleView!=null) {
            themer.applyFont(titleView, "gridText");
            if (themer.hasColor("gridText")) {
                titleView.setTextColor(themer.getColor("gridText"));
            }
            // The background is applied only when the theme defines gridTextBackground as a color;
            // otherwise the layout's own title background stays.
            if (themer.hasColor("gridTextBackground")) {
            	Drawable background = themer.getDrawable(getContext(), "gridTextBackground");
            	UiHelper.setViewBackground(titleView,background);
            }
    	}
	}

	@Override
	public void setConfiguration(JSONObject config) {
		if (config==null) {
			return;
		}
		// A missing key yields 0. Example: 1 centers the title, 2 aligns it right, and 0, a
		// missing key or any other number such as 5 aligns it left.
		int alignment = config.optInt("textAlignment", 0);
        switch (alignment) {
        case 1:
        	titleView.setGravity(Gravity.CENTER);
            break;
        case 2:
        	titleView.setGravity(Gravity.RIGHT);
            break;
        default:
        	titleView.setGravity(Gravity.LEFT);
            break;
        }
	}

}
