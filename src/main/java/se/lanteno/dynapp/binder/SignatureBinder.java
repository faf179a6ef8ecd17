package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import se.lanteno.dynapp.ActionModel;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.views.SignatureContainerView;
import se.lanteno.dynapp.views.SignatureView;

/**
 * Shows a stored signature in a SignatureContainerView. The resolved value is a file URI, a file
 * path or base64 image data; the file is kept. An empty value leaves the drawing as it is.
 */
public class SignatureBinder implements ViewBinder {

    @Override
    public String bind(Context context, BindingRegistry registry, View view, ActionModel action, ContentNode node) {
        if (!(view instanceof SignatureContainerView)) {
            throw new RuntimeException("Trying to bind using " + SignatureBinder.class.getSimpleName() + " on " + view);
        }
        String value = BindingResolver.resolveTextFromSource(context, action.getSource(), node);
        if (!TextUtils.isEmpty(value)) {
            SignatureView signatureView = ((SignatureContainerView) view).getSignatureView();
            signatureView.loadSignature(value, true);
            signatureView.invalidate();
        }
        return value;
    }
}
