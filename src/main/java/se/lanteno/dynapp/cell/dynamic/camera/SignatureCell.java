/*
 * Applies theme settings to a signature container and its inner signature view: brush colour and
 * width, background colour and border. A theme key that is absent falls back to a named theme
 * colour key. The inner view's own border is turned off, while the container gets the themed
 * border width.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.cell.dynamic.ViewConfig;
import se.lanteno.dynapp.views.SignatureContainerView;
import se.lanteno.dynapp.views.SignatureView;

public class SignatureCell extends ViewConfig
{
    public SignatureCell(Context context, JSONObject layout) {
        super(context, layout);
    }

    /**
     * Three cases end in the brushColor key: no theme, a theme without a brush object, or a brush
     * without a color. Width is set only when the brush has one.
     */
    private void applyBrush(SignatureView signatureView, ThemeManager tm) {
        if (null == getTheme()) {
            signatureView.setSignatureColor(tm.getColor("brushColor"));
            return;
        }
        JSONObject brush = getTheme().optJSONObject("brush");
        if (null != brush) {
            signatureView.setSignatureColor(tm.getColor(brush.optString("color", "brushColor")));
            if (brush.has("width")) {
                // optInt returns 0 when the value cannot be read as a number.
                signatureView.setStrokeWidth(brush.optInt("width"));
            }
        }
        else {
            signatureView.setSignatureColor(tm.getColor("brushColor"));
        }
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams layoutParams, ThemeManager tm) {
        super.apply(view, layoutParams, tm);
        if (!(view instanceof SignatureContainerView)) {
            throw new RuntimeException("Trying to apply " + SignatureCell.class.getSimpleName() + " to " + view);
        }
        SignatureContainerView container = (SignatureContainerView)view;
        SignatureView signatureView = container.getSignatureView();

        applyBrush(signatureView, tm);

        String background = getTheme() != null ? getTheme().optString("background", null) : null;
        signatureView.setSignatureBackgroundColor(
            tm.getColor(background == null ? "signatureBackground" : background)
        );

        signatureView.setUseBorder(false);

        if (null != getTheme()) {
            JSONObject border = getTheme().optJSONObject("border");
            if (null != border) {
                // A border object without a width gives 0.
                container.setBorderSize(border.optInt("width"));
            }
        }
    }
}
