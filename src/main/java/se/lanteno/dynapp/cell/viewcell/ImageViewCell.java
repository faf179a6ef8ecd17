/*
 * Inflates an image layout into this frame and configures it from JSON: gravity for the image,
 * uniform padding, then bindings applied to this view. A null configuration leaves the cell
 * unchanged. Steps run in order inside one try, so a JSONException, such as from a missing
 * "bindings" array, is logged while the gravity and padding set before it stay applied.
 */
package se.lanteno.dynapp.cell.viewcell;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.Configurable;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.util.CellConfig;

public class ImageViewCell extends FrameLayout implements Configurable {

    private static final String logTag = ImageViewCell.class.getSimpleName();

    private ImageView imageView;

    public ImageViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    private void initViews() {
        // Inflating with attachToRoot true returns this frame as the root, so the lookup below
        // searches the inflated children.
        final View view = LayoutInflater.from(getContext()).inflate(LayoutIds.view_cell_image, this, true);

        imageView = view.findViewById(ViewIds.image_view);
    }

    @Override
    public void setConfiguration(final JSONObject json) {
        if (json == null) {
            return;
        }

        try {
            final int gravity = CellConfig.getGravity(json);

            // The params object read from the image view is changed and then set back on the
            // image view.
            FrameLayout.LayoutParams layoutParams = (LayoutParams) imageView.getLayoutParams();
            layoutParams.gravity = gravity;
            imageView.setLayoutParams(layoutParams);

            // The "padding" value is in dp and is applied to all four sides; optInt gives 0 when
            // the key is absent or not numeric.
            final int p = UiHelper.dpToPxRounded(getContext(), json.optInt("padding", 0));
            setPadding(p, p, p, p);

            // getJSONArray throws when "bindings" is missing or not an array, which skips binding
            // and ends in the catch below.
            final BindingRegistry bindings = new BindingRegistry(json.getJSONArray("bindings"));
            bindings.bindAll(getContext(), this, null);
        } catch (JSONException e) {
            Log.e(logTag, "Could not load content", e);
        }
    }
}
