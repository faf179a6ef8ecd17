/*
 * Applies ThemeManager colors, fonts and images to views. Instance methods find views by id under
 * the root view given to the constructor, and ignore ids that are missing or point to the wrong
 * widget type. Static helpers build background drawables and set list dividers from theme colors.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.io.IOException;

import se.lanteno.dynapp.util.ColorUtils;

public class ViewStyler {

    private static final String TAG = "x1";
    private final Context context;
    private final View rootView;
    private final ThemeManager theme;

    public ViewStyler(Context context, ThemeManager theme, View rootView) {
        this.context = context;
        this.theme = theme;
        this.rootView = rootView;
    }

    /**
     * Returns a StateListDrawable that shows the pressed gradient while pressed and the default
     * gradient otherwise. The pressed state is added first because a StateListDrawable uses the
     * first matching state, and the wildcard matches everything. The pressed look also gets a 1px
     * stroke in colors[0], so colors needs at least one entry.
     */
    public static Drawable createPressedBackground(Orientation v, int[] colors,
                                                   int[] pressedColors, float radius) {
        GradientDrawable bgDefault =
                new GradientDrawable(v, colors);
        bgDefault.setCornerRadius(radius);

        GradientDrawable bgPressed =
                new GradientDrawable(v, pressedColors);
        bgPressed.setCornerRadius(radius);
        bgPressed.setStroke(1, colors[0]);

        StateListDrawable sld;
        sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, bgPressed);
        sld.addState(StateSet.WILD_CARD, bgDefault);

        return sld;
    }

    public static Drawable createRoundedBackground(Context context, int backgroundColor, int borderColor,
                                                   float radius) {
        GradientDrawable bgDefault =
                new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{backgroundColor, backgroundColor});
        bgDefault.setCornerRadius(radius);
        bgDefault.setStroke(1, borderColor);

        return bgDefault;
    }

    public static void applyListDivider(Context context, ThemeManager theme, ListView listView) {
        int separator = theme.getColor("tableSeparator");
        // A color of 0, which is fully transparent, removes the divider and its height.
        if (separator != 0) {
            listView.setDivider(new ColorDrawable(separator));
            listView.setDividerHeight(UiHelper.dpToPxRounded(context, 1));
        } else {
            listView.setDivider(null);
            listView.setDividerHeight(0);
        }
    }

    /**
     * Does nothing when the id is missing or the view is not an ImageView; an IOException from the
     * theme is logged.
     */
    public void setImage(int viewId, String imageId) {
        View view = rootView.findViewById(viewId);
        if (view != null && view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            try {
                imageView.setImageDrawable(theme.getImage(context, imageId));
            } catch (IOException e) {
                Log.e(TAG, "Could not load image for key: " + imageId, e);
            }
        }
    }

    /**
     * A tint key with no color falls back to the "switch" color.
     */
    public void styleSwitch(SwitchCompat switch1, String tint) {
        int colorFg = theme.getColor("switch");
        int color = theme.getColorOrDefault(tint, colorFg);

        // In the checked state the thumb uses the theme color forced fully opaque; otherwise it
        // uses a resource color. The -state_checked entry matches the unchecked state.
        ColorStateList switchStates = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                },
                new int[]{
                        ContextCompat.getColor(context, ResourceIdsD.DIMEN_ID),
                        ColorUtils.withAlpha(color, 255)
                }
        );
        DrawableCompat.setTintList(
                DrawableCompat.wrap(switch1.getThumbDrawable()),
                switchStates
        );

        // The track is black at alpha 97 of 255 when unchecked and the theme color at alpha 128 of
        // 255 when checked.
        ColorStateList trackStates = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                },
                new int[]{
                        ColorUtils.withAlpha(Color.BLACK, 97),
                        ColorUtils.withAlpha(color, 128)
                }
        );
        DrawableCompat.setTintList(
                DrawableCompat.wrap(switch1.getTrackDrawable()),
                trackStates
        );
    }

    /**
     * The same key is used both as the color key and as the font key.
     */
    public void styleText(int viewId, String sFont) {
        View view = rootView.findViewById(viewId);
        if (view != null && view instanceof TextView) {
            TextView textView = (TextView) view;

            int color = theme.getColor(sFont);
            textView.setTextColor(color);
            theme.applyFont(textView, sFont);
        }
    }
}
