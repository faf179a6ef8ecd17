/*
 * Describes a text cell from JSON. The constructor reads the alignment, line limit, text and zoom
 * flag. apply sets gravity, max lines, the resolved text and end ellipsizing on a TextView, and
 * applyBackground sets the font and text color from theme keys. Both keys fall back through the
 * theme's "font" or "color" entry, then its "key" entry, then "tableText".
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.ViewConfig;

public class TextCell extends ViewConfig {

	private int gravity;
    private final int maxLines;
	private String text;
    private boolean zoomEnabled;

	public TextCell(Context context, JSONObject json) {
		super(context, json);

        // a size of -3 is replaced by 0
        if (getWidth() == -3) {
            setWidth(0);
        }
        if (getHeight() == -3) {
            setHeight(0);
        }
		gravity = parseGravity(json);
        // optInt gives 0 when "maxlines" is absent, and apply treats 0 as no limit by leaving the
        // view's max lines alone.
        maxLines = json.optInt("maxlines");
		// Null when "text" is absent; apply then leaves the view's text unchanged, as it also does
		// for an empty string.
		text = json.optString("text", null);
        zoomEnabled = json.optBoolean("zoomenabled", false);
	}

	public String getText() {
		return text;
	}

    public String getColorKey(){
        JSONObject theme = getTheme();
        if(theme==null){
            return "tableText";
        }
        String itemTextColor = theme.optString("color", null);
        if(itemTextColor!=null){
            return itemTextColor;
        }else{
            return theme.optString("key", "tableText");
        }
    }

    public boolean isZoomEnabled() {
	    return zoomEnabled;
    }

	@Override
    public void apply(View view, ViewGroup.LayoutParams params, ThemeManager themeManager) {
		super.apply(view, params, themeManager);
		// The check runs after the base apply, so a non-TextView view has already received the
		// base styling when this exception is thrown.
		if (!(view instanceof TextView)) {
			throw new RuntimeException("Trying to apply " + this.getClass().getSimpleName() + " to " + view);
		}

		TextView textView = (TextView) view;

        textView.setGravity(gravity);

        if(maxLines!=0){
            textView.setMaxLines(maxLines);
        }

        if (!TextUtils.isEmpty(text)) {
            // The configured string is passed through BindingResolver, with null as the third
            // argument, before it is shown.
            textView.setText(BindingResolver.resolveTextFromString(view.getContext(), text, null));
        }

        // Set on every apply, so text cut off by the line limit or width ends in an ellipsis.
        textView.setEllipsize(TextUtils.TruncateAt.END);
	}

	@Override
	public void applyBackground(View view, ThemeManager themeManager)
	{
		super.applyBackground(view, themeManager);
		// Unlike apply, this cast is not checked first, so a non-TextView view throws
		// ClassCastException here.
		TextView textView = (TextView) view;
        themeManager.applyFont(textView, getFontKey());
		textView.setTextColor(themeManager.getColor(getColorKey()));
	}

    public String getFontKey() {
        JSONObject theme = getTheme();
        if(theme==null){
            return "tableText";
        }
        String itemTextFont = theme.optString("font",null);
        if(itemTextFont!=null){
            return itemTextFont;
        } else {
            return theme.optString("key","tableText");
        }
    }

    /**
     * Example: "right" gives right alignment centered vertically, while a missing or unknown
     * value, including "Left", gives only vertical centering.
     */
    protected int parseGravity(JSONObject json) {
		String a = json.optString("alignment", null);
		if ("left".equals(a)) {
			return Gravity.LEFT | Gravity.CENTER_VERTICAL;
		} else if ("right".equals(a)) {
			return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		} else if ("center".equals(a)) {
            return Gravity.CENTER;
        }
        return Gravity.CENTER_VERTICAL;
	}

    public int getMaxLines(){
        return maxLines;
    }

}
