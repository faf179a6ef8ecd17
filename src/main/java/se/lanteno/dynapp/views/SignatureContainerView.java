/*
 * Frame layout that holds one SignatureView filling it, and turns a border size into equal margins
 * around it.
 */
package se.lanteno.dynapp.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import se.lanteno.dynapp.UiHelper;

public class SignatureContainerView extends FrameLayout {
    private SignatureView signatureView;

    public SignatureContainerView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        final LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        signatureView = new SignatureView(getContext());
        addView(signatureView, layoutParams);
    }

    public SignatureView getSignatureView() {
        return signatureView;
    }

    public void setBorderSize(int borderSize) {
        // The size is converted from dp to pixels and set on all four sides. The margin is applied
        // only when the child's params are FrameLayout params, which they are once initView has
        // added the view.
        final ViewGroup.LayoutParams layoutParams = signatureView.getLayoutParams();

        if (layoutParams instanceof LayoutParams) {
            int size = UiHelper.dpToPxRounded(getContext(), borderSize);
            ((LayoutParams) layoutParams).setMargins(size, size, size, size);
        }
    }
}
