package se.lanteno.dynapp.cell.dynamic;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.util.StateSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.binder.ClickBinder;

/**
 * Layout and theme configuration read from a view's json attributes and applied to the view.
 */
public abstract class ViewConfig {

    private final static String logTag = "h";
    // Split <400>600 to [<400, >600]
    private final static Pattern splitPattern = Pattern.compile("(?=<)|(?=>)");

    private boolean clickable;
    private boolean heightConstrained;
    private boolean widthConstrained;
    private int height;
    private int width;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private int cornerRadiusTopLeft;
    private int cornerRadiusTopRight;
    private int cornerRadiusBottomRight;
    private int cornerRadiusBottomLeft;
    private JSONObject theme;
    private JSONObject border;
    private String name;
    /**
     * A value of -1 means no bound on that side; measure() treats -1 as unset.
     */
    private Pair<Integer, Integer> heightRange = new Pair<>(-1, -1);
    private Pair<Integer, Integer> widthRange = new Pair<>(-1, -1);
    private int borderWidth;
    private int borderPadding;

    /**
     * Reads config from the supplied json object.
     */
    public ViewConfig(Context context, JSONObject attributes) {
        // Stays null when the key is missing, and apply() then sets a null tag.
        name = attributes.optString("name", null);
        height = parseDimension(context, attributes, "height");
        // A plain number becomes a string such as "48", so it never counts as constrained. The
        // same holds when the key is missing.
        String heightSpec = attributes.optString("height");
        heightConstrained = heightSpec != null && (heightSpec.startsWith("<") || heightSpec.startsWith(">"));
        if (heightConstrained) {
            heightRange = parseRange(heightSpec, context);
        }
        width = parseDimension(context, attributes, "width");
        String widthSpec = attributes.optString("width");
        widthConstrained = widthSpec != null && (widthSpec.startsWith("<") || widthSpec.startsWith(">"));
        if (widthConstrained) {
            widthRange = parseRange(widthSpec, context);
        }

        JSONObject paddingObj = attributes.optJSONObject("padding");
        if (paddingObj != null) {
            paddingTop = UiHelper.dpToPxRounded(context, paddingObj.optDouble("top", 0));
            paddingBottom = UiHelper.dpToPxRounded(context, paddingObj.optDouble("bottom", 0));
            paddingLeft = UiHelper.dpToPxRounded(context, paddingObj.optDouble("left", 0));
            paddingRight = UiHelper.dpToPxRounded(context, paddingObj.optDouble("right", 0));
        } else if (attributes.optDouble("padding", -1) != -1) {
            paddingTop = paddingBottom = paddingLeft = paddingRight = UiHelper.dpToPxRounded(context, attributes.optDouble("padding", 0));
        }

        // Either one number for every corner or an object per corner. The values stay in dp until
        // cornerRadii() converts them.
        JSONObject cornerRadius = attributes.optJSONObject("cornerradius");
        if (cornerRadius == null) {
            cornerRadiusTopLeft = cornerRadiusTopRight = cornerRadiusBottomRight = cornerRadiusBottomLeft = attributes.optInt("cornerradius", 0);
        } else {
            cornerRadiusTopLeft = cornerRadius.optInt("topleft", 0);
            cornerRadiusTopRight = cornerRadius.optInt("topright", 0);
            cornerRadiusBottomLeft = cornerRadius.optInt("bottomleft", 0);
            cornerRadiusBottomRight = cornerRadius.optInt("bottomright", 0);
        }

        theme = attributes.optJSONObject("theme");
        if (theme != null) {
            border = theme.optJSONObject("border");
        }

        clickable = attributes.optBoolean("clickable", false);
    }

    /**
     * Store a reference in the view.
     */
    private void attachTo(View view) {
        // Only the first config applied to a view is kept, and later configs never replace it.
        if (view.getTag(ViewIds.cellConfig) == null) {
            view.setTag(ViewIds.cellConfig, this);
        }
    }

    private boolean hasCornerRadius() {
        return (cornerRadiusTopLeft != 0 ||
                cornerRadiusTopRight != 0 ||
                cornerRadiusBottomLeft != 0 ||
                cornerRadiusBottomRight != 0);
    }

    /**
     * Parse the dimensional properties height and width, given in dp, as "fill", "wrap"
     * or as a min/max range.
     *
     * @param context    Used to convert the results to px
     * @param attributes The attributes to read from.
     * @param key        The name of "height" or "width"
     * @return The parsed dimension in pixels, a layout params constant, or -3 if it could not be parsed.
     */
    protected static int parseDimension(Context context, JSONObject attributes, String key) {
        // A number is taken as dp. Range specs such as ">100<300" give WRAP_CONTENT so the content
        // decides the size and measure() clamps it. A missing key also ends in -3.
        try {
            return UiHelper.dpToPxRounded(context, attributes.getDouble(key));
        } catch (JSONException e) {
            try {
                String value = attributes.getString(key);
                if ("fill".equals(value)) {
                    return ViewGroup.LayoutParams.MATCH_PARENT;
                } else if ("wrap".equals(value)) {
                    return ViewGroup.LayoutParams.WRAP_CONTENT;
                } else if (value != null) {
                    if (value.startsWith("<") || value.startsWith(">")) {
                        return ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                }
            } catch (JSONException e2) {
            }
        }
        return -3;
    }

    /**
     * Parse the range part of a minimum or maximum dimension string
     */
    private Pair<Integer, Integer> parseRange(String range, Context context) {
        // For ">100<300" this gives min = px(100dp) and max = px(300dp). A later piece with the
        // same sign overwrites an earlier one. Fractional values such as "<40.5" are accepted.
        String[] split = splitPattern.split(range);
        int min = -1, max = -1;
        for (int i = 0; i < split.length; i++) {
            if (split[i].startsWith("<")) {
                // Less than. Set Maximum.
                max = UiHelper.dpToPxRounded(context, Double.parseDouble(split[i].substring(1)));
            } else if (split[i].startsWith(">")) {
                // Bigger than. Set Minimum.
                min = UiHelper.dpToPxRounded(context, Double.parseDouble(split[i].substring(1)));
            }
        }
        return new Pair<>(min, max);
    }

    /**
     * Applies this config to a View object:
     * <ul>
     * <li>The name, set as the view tag.</li>
     * <li>Width and height through the layout params.</li>
     * <li>Background, border and shadow from the theme.</li>
     * <li>Padding.</li>
     * <li>The clickable flag.</li>
     * <li>A reference to this config, stored in the view's tags.</li>
     * </ul>
     *
     * @param cellView     The view that has been initialized by the factory.
     * @param layoutParams Layout params that will be modified according to width and height.
     * @param themeManager Helper for applying background themes
     */
    public void apply(View cellView, ViewGroup.LayoutParams layoutParams, ThemeManager themeManager) {
        cellView.setTag(name);
        applyLayoutParams(cellView, layoutParams);
        // This must run before setPadding because createBorderDrawable sets the stroke width that
        // is added to the padding.
        applyBackground(cellView, themeManager);
        cellView.setPadding(paddingLeft + borderPadding, paddingTop + borderPadding, paddingRight + borderPadding, paddingBottom + borderPadding);
        applyClickable(cellView);
        attachTo(cellView);
    }

    /**
     * Marks the view as clickable or not, according to this config.
     *
     * @param cellView The view to mark
     */
    public void applyClickable(View cellView) {
        ClickBinder.setClickTracking(cellView, clickable);
    }

    /**
     * Set this views width and height
     */
    public void applyLayoutParams(View cellView, ViewGroup.LayoutParams layoutParams) {
        layoutParams.height = height;
        layoutParams.width = width;
        cellView.setLayoutParams(layoutParams);
    }

    /**
     * Set this views theme, e.g. background, border and shadow.
     */
    public void applyBackground(View cellView, ThemeManager themeManager) {
        // With none of these keys the view's current background is left as it is. A border set
        // without any theme is never drawn.
        if (theme != null && (theme.has("background") || border != null || theme.has("actioncolor") || theme.has("shadow"))) {
            Drawable backgroundDrawable = null, borderDrawable = null;
            try {
                if (theme.has("actioncolor")) {
                    // Pressed colour defined by cell theme

                    // Set pressed state
                    StateListDrawable stateList = new StateListDrawable();
                    Drawable pressed = themeManager.getDrawable(cellView.getContext(), theme.getString("actioncolor"));
                    if (pressed != null) {
                        applyCornerRadius(cellView.getContext(), pressed);
                        // The pressed state matches only while the view is also enabled.
                        stateList.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);
                    } else {
                        Log.d(logTag, "Failed to create pressed drawable");
                    }

                    // Set default state
                    Drawable normal = themeManager.getDrawable(cellView.getContext(), theme.optString("background"));
                    applyCornerRadius(cellView.getContext(), normal);
                    // The wildcard is added after the pressed entry because StateListDrawable uses
                    // the first state that matches. Added first, it would hide the pressed colour.
                    stateList.addState(StateSet.WILD_CARD, normal);
                    backgroundDrawable = stateList;
                } else if (theme.has("background")) {
                    // Background for cell defined by theme
                    backgroundDrawable = themeManager.getDrawable(cellView.getContext(), theme.getString("background"));
                    applyCornerRadius(cellView.getContext(), backgroundDrawable);
                }

                if (border != null) {
                    borderDrawable = createBorderDrawable(cellView, themeManager);
                }
            } catch (JSONException e) {
                Log.e(logTag, "Invalid theme config. Ignoring background!", e);
                backgroundDrawable = null;
            }

            Drawable background = null;
            if (backgroundDrawable != null && borderDrawable != null) {
                // borderWidth was set by createBorderDrawable just above. The fill is inset by
                // half the stroke so it stays inside the border line.
                background = new LayerDrawable(new Drawable[]{backgroundDrawable, borderDrawable});
                ((LayerDrawable) background).setLayerInset(0, borderWidth, borderWidth, borderWidth, borderWidth);
            } else if (backgroundDrawable != null) {
                background = backgroundDrawable;
            } else if (borderDrawable != null) {
                background = borderDrawable;
            }

            UiHelper.setViewBackground(cellView, background);

            // Elevation needs API 21 and shadow colours need API 28. On older versions these keys
            // are ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && theme.has("shadow")) {
                JSONObject shadow = theme.optJSONObject("shadow");
                cellView.setElevation(UiHelper.dpToPxRounded(cellView.getContext(), shadow.optInt("elevation", 0)));

                if (shadow.has("color") && Build.VERSION.SDK_INT >= 28) {
                    int color = themeManager.getColor(shadow.optString("color"));
                    cellView.setOutlineSpotShadowColor(color);
                    cellView.setOutlineAmbientShadowColor(color);
                }
            }
        }
    }

    private void applyCornerRadius(Context ctx, Drawable drawable) {
        if (hasCornerRadius()) {
            // Only a PaintDrawable takes per-corner radii here. Other drawables keep square
            // corners and log a warning.
            if (drawable != null && drawable instanceof PaintDrawable) {
                PaintDrawable paintDrawable = (PaintDrawable) drawable;
                paintDrawable.setCornerRadii(cornerRadii(ctx));
            } else {
                Log.w(logTag, "Corner radius is only supported when background is a color");
            }
        }
    }

    private float[] cornerRadii(Context ctx) {
        float topLeft = UiHelper.dpToPxRounded(ctx, cornerRadiusTopLeft);
        float topRight = UiHelper.dpToPxRounded(ctx, cornerRadiusTopRight);
        float bottomRight = UiHelper.dpToPxRounded(ctx, cornerRadiusBottomRight);
        float bottomLeft = UiHelper.dpToPxRounded(ctx, cornerRadiusBottomLeft);

        // Gives an x,y radius pair per corner, clockwise from top-left, which is the layout
        // setCornerRadii and RoundRectShape expect.
        return new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
    }

    private Drawable createBorderDrawable(View cellView, ThemeManager themeManager) {
        String color = "black";
        int width = 0;
        if (border != null) {
            color = border.optString("color", "black");
            width = border.optInt("width", 0);
        }
        Integer strokeWidth = UiHelper.dpToPxRounded(cellView.getContext(), width);
        // A stroke is centred on the shape edge, so insetting by half keeps it inside the bounds.
        // Example: 3dp at density 2 gives a 6px stroke and a 3px inset. An odd stroke of 5px gives
        // 2.
        borderWidth = strokeWidth / 2;

        RectShape rectShape = hasCornerRadius() ? new RoundRectShape(cornerRadii(cellView.getContext()), null, null) : new RectShape();
        ShapeDrawable rect = new ShapeDrawable(rectShape);
        Paint paint = rect.getPaint();
        paint.setColor(themeManager.getColorOrDefault(color, Color.BLACK));
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        LayerDrawable border = new LayerDrawable(new Drawable[]{rect});
        border.setLayerInset(0, borderWidth, borderWidth, borderWidth, borderWidth);

        // The full stroke is added as padding so the content does not draw over the border.
        borderPadding = strokeWidth;

        return border;
    }

    protected String getName() {
        return name;
    }

    public JSONObject getTheme() {
        return theme;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Applies any max/min dimension attribute after layout measuring has been done. To alter the
     * view size according to max/min dimensions the measure event must be delegated to this
     * method.
     *
     * @param cellView          The view from which this config was served
     * @param widthMeasureSpec  The width measure spec given to the view
     * @param heightMeasureSpec The height measure spec given to the view
     * @return Null if this view needn't be resized, else the new width and height measure specs.
     */
    public Pair<Integer, Integer> measure(View cellView, int widthMeasureSpec, int heightMeasureSpec) {
        if (heightConstrained || widthConstrained) {
            int updatedHeight = cellView.getMeasuredHeight(), updatedWidth = cellView.getMeasuredWidth();
            int mode = MeasureSpec.getMode(heightMeasureSpec);

            // An EXACTLY spec is a size fixed by the parent, so the range is ignored for that
            // axis.
            if (mode != MeasureSpec.EXACTLY) {
                // With no minimum the bound is -1, and a measured size is never below it.
                if (cellView.getMeasuredHeight() < heightRange.first) {
                    updatedHeight = heightRange.first;
                }

                if (heightRange.second > -1 && cellView.getMeasuredHeight() > heightRange.second) {
                    updatedHeight = heightRange.second;
                }

                int size = MeasureSpec.getSize(heightMeasureSpec);
                // The parent's limit is applied last, so it overrides the minimum. Example: min
                // 200px and AT_MOST 150 gives 150.
                if (mode == MeasureSpec.AT_MOST && updatedHeight > size) {
                    updatedHeight = size;
                }
            }

            mode = MeasureSpec.getMode(widthMeasureSpec);
            if (mode != MeasureSpec.EXACTLY) {
                if (cellView.getMeasuredWidth() < widthRange.first) {
                    updatedWidth = widthRange.first;
                }

                if (widthRange.second > -1 && cellView.getMeasuredWidth() > widthRange.second) {
                    updatedWidth = widthRange.second;
                }

                int size = MeasureSpec.getSize(widthMeasureSpec);

                if (mode == MeasureSpec.AT_MOST && updatedWidth > size) {
                    updatedWidth = size;
                }
            }
            // The caller is expected to measure again with these EXACTLY specs. Null means the
            // measured size stands.
            if (updatedHeight != cellView.getMeasuredHeight() || updatedWidth != cellView.getMeasuredWidth()) {
                // Treat as exactly for the rest of the layout.
                return new Pair<>(MeasureSpec.makeMeasureSpec(updatedWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(updatedHeight, MeasureSpec.EXACTLY));
            }
        }
        return null;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    protected void setHeight(int height) {
        this.height = height;
    }

    protected void setWidth(int width) {
        this.width = width;
    }

    /**
     * The value is stored as a string. createBorderDrawable reads "width" with optInt, which also
     * converts numeric strings.
     */
    public void putBorderValue(String key, String color) throws JSONException {
        if (border == null) {
            border = new JSONObject();
        }

        border.put(key, color);
    }

    public void putThemeValue(String key, String color) throws JSONException {
        if (theme == null) {
            theme = new JSONObject();
        }

        theme.put(key, color);
    }
}
