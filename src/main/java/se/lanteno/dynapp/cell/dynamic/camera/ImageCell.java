/*
 * Reads an image cell's layout JSON into a scale type, a bounds-adjust flag and a zoom flag, and
 * rejects width and height combinations it cannot lay out. Later, apply sets these on an ImageView
 * together with a theme image. The constructor checks sizes against the superclass width and
 * height before rewriting them. apply must receive an ImageView, and it runs only after the
 * superclass has applied its own settings.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.cell.dynamic.CellBuildException;
import se.lanteno.dynapp.cell.dynamic.ViewConfig;

public class ImageCell extends ViewConfig {

    private static final String TAG = "m";

    private ImageView.ScaleType scaleType;
    private boolean adjustBounds = false;
    private final boolean zoomEnabled;

    public ImageCell(Context context, JSONObject layout) throws CellBuildException {
        super(context, layout);

        boolean heightWrap = (getHeight() == ViewGroup.LayoutParams.WRAP_CONTENT);
        boolean widthWrap = (getWidth() == ViewGroup.LayoutParams.WRAP_CONTENT);

        // A missing mode gives null, which falls into the fit branch. Only the exact string fill
        // selects center-crop, which needs both dimensions fixed and throws if either one wraps.
        if ("fill".equals(layout.optString("mode", null))) {

            scaleType = ImageView.ScaleType.CENTER_CROP;

            if (heightWrap) {
                throw new CellBuildException("Height may not be wrap for image with mode: fill");
            }

            if (widthWrap) {
                throw new CellBuildException("Width may not be wrap for image with mode: fill");
            }
        }
        else {
            scaleType = ImageView.ScaleType.FIT_CENTER;

            // With exactly one wrapped side, adjustBounds lets the ImageView derive that side from
            // the drawable's aspect ratio. With both sides wrapped there is nothing to derive
            // from, so it throws.
            if (heightWrap && widthWrap) {
                throw new CellBuildException("Both width and height may not be wrap for image");
            }
            else if (heightWrap || widthWrap) {
                adjustBounds = true;
            }
        }

        // A size of -3 on either axis is stored as 0, each axis on its own. This runs after the
        // wrap checks, which compare only against WRAP_CONTENT.
        if (getHeight() == -3) {
            setHeight(0);
        }
        if (getWidth() == -3) {
            setWidth(0);
        }
        zoomEnabled = layout.optBoolean("zoomenabled", false);
    }

    private String getImageKey() {
        return getTheme() != null ? getTheme().optString("key", null) : null;
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams layoutParams, ThemeManager tm) {
        super.apply(view, layoutParams, tm);
        if (!(view instanceof ImageView)) {
            throw new RuntimeException("Trying to apply " + ImageCell.class.getSimpleName() + " to " + view);
        }
        ImageView imageView = (ImageView)view;
        imageView.setCropToPadding(true);
        // With zoom on, the configured scale type is skipped. MATRIX is forced only when one side
        // also wraps; otherwise the view keeps its current scale type.
        if (!isZoomEnabled()) {
            imageView.setScaleType(scaleType);
        }
        if (adjustBounds) {
            imageView.setAdjustViewBounds(true);
            if (isZoomEnabled()) {
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
            }
        }
        String transKey = getImageKey();
        // With no theme or no key, no image is set. A load failure is logged and leaves the view's
        // drawable unchanged.
        if (!TextUtils.isEmpty(transKey)) {
            try {
                Drawable image = tm.getImage(view.getContext(), transKey);

                ((ImageView) view).setImageDrawable(image);
            }
            catch (IOException e) {
                Log.e(TAG, "Could not load theme image", e);
            }
        }
    }
    public boolean isZoomEnabled() {
        return zoomEnabled;
    }
}
