package se.lanteno.dynapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

import org.json.JSONObject;

import se.lanteno.dynapp.DrawableIds;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;

/**
 * Helper class that manages row-height and expansion.
 */
public class RowHeightHelper {

    /**
     * Tag used for the parse-failure log in resolveHeight.
     */
    private static final String TAG = "w";

    private final Context context;
    private String rowHeight;
    private String expandedRowHeight;
    private final int defaultRowHeight;
    private Drawable expandedIcon;
    private Drawable collapsedIcon;
    private ArrayList<Integer> expandedRows;


    /**
     * Constructor.
     *
     * @param context Context
     */
    public RowHeightHelper(Context context) {
        this.context = context;
        loadIcons();
        defaultRowHeight = readDefaultItemHeight();
    }

    /**
     * Gets the provided row height or the default, if it could not be determined.
     *
     * @param content The current row
     * @param heightValue The configured height value to resolve
     * @param defaultHeight The height returned if the value could not be resolved
     * @return The row height in pixels, WRAP_CONTENT or the default
     */
    private int resolveHeight(ContentNode content, String heightValue, int defaultHeight) {

        // Kept when the bound value is empty or not a number, so a bad config falls back instead
        // of failing.
        int rowHeightPx = defaultHeight;

        String resolvedValue = BindingResolver.resolveTextFromString(context, heightValue, content);
        if (!TextUtils.isEmpty(resolvedValue)) {

            // WRAP_CONTENT is negative, so callers that only apply heights greater than zero leave
            // a "wrap" row untouched.
            if ("wrap".equals(resolvedValue)) {
                rowHeightPx = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            else {
                try {
                    // The value is in dp and may be fractional, e.g. "48.5" is parsed as 48.5 and
                    // passed to UiHelper.dpToPx.
                    rowHeightPx = UiHelper.dpToPx(context, Double.parseDouble(resolvedValue));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Could not resolve row height");
                }
            }
        }
        return rowHeightPx;
    }

    private int getRowHeight(ContentNode content) {
        return resolveHeight(content, this.rowHeight, defaultRowHeight);
    }

    public int getExpandedRowHeight(ContentNode content) {
        // The default of 0 means an unset expanded height turns expansion off, because prepareView
        // only wraps rows when this is above zero.
        return resolveHeight(content, this.expandedRowHeight, 0);
    }

    private void loadIcons() {

        // Load drawables
        collapsedIcon = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(context.getResources(), DrawableIds.rowCollapsedIcon, null);
        expandedIcon = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(context.getResources(), DrawableIds.rowExpandedIcon, null);
    }

    private int readDefaultItemHeight() {
        // Try to read from theme
        int[] attrs = new int[] { android.R.attr.listPreferredItemHeight };
        TypedArray typedArray = context.obtainStyledAttributes(attrs);
        // Falls back to WRAP_CONTENT when the theme has no such attribute, and applyRowHeight then
        // keeps the layout's own height.
        int result = typedArray.getDimensionPixelSize(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A TypedArray must be recycled once read.
        typedArray.recycle();
        return result;
    }



    /**
     * Applies the configured row height to the passed layout.
     *
     * @param layout The row layout
     * @param content The current row
     */
    public void applyRowHeight(FrameLayout layout, ContentNode content) {
        int height = getRowHeight(content);
        // Only positive pixel heights are written, so WRAP_CONTENT and a non-positive theme
        // fallback keep the layout's own value.
        if (height > 0) {
            ViewGroup.LayoutParams params = layout.getLayoutParams();
            params.height = height;
            layout.setLayoutParams(params);
        }
    }


    /**
     * Wraps the passed view with the row widget
     * @return  If configured to be expandable, the view is wrapped in a new view and returned.
     *          Otherwise, the same instance is returned.
     */
    public View prepareView(View view, ViewGroup parent, final ContentNode content) {

        int rowHeight = getRowHeight(content);
        if(rowHeight > 0) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.height = rowHeight;
            view.setLayoutParams(lp);
        }

        if (getExpandedRowHeight(content) > 0) {
            // Not attached here so the caller can attach the returned view itself, while the
            // container still gets layout params from the parent.
            FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(context).inflate(LayoutIds.expandableRowContainer, parent, false);

            ViewGroup.LayoutParams lpv = view.getLayoutParams();
            ViewGroup.LayoutParams lpf = frameLayout.getLayoutParams();
            // The container takes the collapsed height and the row fills it, so resizing the
            // container alone resizes the visible row.
            lpf.height = lpv.height;
            lpv.height = ViewGroup.LayoutParams.MATCH_PARENT;

            // Index 0 draws the row first, so any other children of the container draw on top of
            // it.
            frameLayout.addView(view, 0);
            return frameLayout;
        }
        else {
            return view;
        }
    }



    /**
     * Prepares the toggle button for expand/collapse of the row.
     *
     * @param view The row (not container) view
     * @param content The current row
     * @param position The row position in the adapter
     */
    public void setupExpandToggle(View view, final ContentNode content, final int position) {

        // The toggle's direct parent is the view that gets resized on click.
        ImageView imageView = (ImageView) view.findViewById(ViewIds.expandToggle);
        if (imageView != null) {

            imageView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View row = (View) v.getParent();
                        // State is keyed by adapter position in the shared list, so it survives
                        // rebinding a view to another row.
                        if (expandedRows.contains(position)) {
                            ViewGroup.LayoutParams params = row.getLayoutParams();
                            params.height = getRowHeight(content);
                            row.setLayoutParams(params);
                            ((ImageView) v).setImageDrawable(collapsedIcon);
                            // remove(position) would pick the remove(int index) overload, so the
                            // element's index is looked up first.
                            expandedRows.remove(expandedRows.indexOf(position));
                        }
                        else {
                            ViewGroup.LayoutParams params = row.getLayoutParams();
                            params.height = getExpandedRowHeight(content);
                            row.setLayoutParams(params);
                            ((ImageView) v).setImageDrawable(expandedIcon);
                            expandedRows.add(position);
                        }
                    }
                });

            // Set / update the current state
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // A reused view may carry another row's height and icon, so both are reset from the
            // saved state.
            if (expandedRows.contains(position)) {
                imageView.setImageDrawable(expandedIcon);
                params.height = getExpandedRowHeight(content);
            }
            else {
                imageView.setImageDrawable(collapsedIcon);
                params.height = getRowHeight(content);
            }
            view.setLayoutParams(params);
        }
    }


    /**
     * Returns the live list, which can be passed back to configure to restore expanded rows.
     */
    public ArrayList<Integer> getExpandedRows() {
        return expandedRows;
    }


    public void configure(JSONObject rootStyle, ArrayList<Integer> expandedRows) {

        // The caller's list is kept rather than copied, so later toggles show up in it. This must
        // run before setupExpandToggle.
        this.expandedRows = expandedRows == null ? new ArrayList<Integer>() : expandedRows;

        if (rootStyle != null) {
            // optString gives "" for a missing key, which resolves to the default height.
            rowHeight = rootStyle.optString("rowheight");
            expandedRowHeight = rootStyle.optString("expandedrowheight");
        }
    }

}
