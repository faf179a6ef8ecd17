/*
 * Sets an ImageView from a source in one of two ways. A "value" key names a drawable that
 * BindingRegistry loads directly, and a "default" is tried if that fails. A "url" key is loaded
 * asynchronously through DynappImageLoader, with the default drawable as placeholder. The source's
 * "auth" setting chooses between the authenticated and the public loader.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

import org.json.JSONObject;

import se.lanteno.dynapp.ActionModel;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.imageloader.DynappImageLoader;

public class ImageBinder implements ViewBinder {
    private static final String TAG = "n";

    private void loadImage(Context context, Drawable placeholder, String value, ImageView imageWidget, JSONObject source) {
        String auth = source.optString("auth", null);
        // Only the exact "dynappdataobject" auth selects the authenticated load; a missing or any
        // other auth loads publicly.
        if ("dynappdataobject".equals(auth)) {
            DynappImageLoader.getInstance(context).loadWithAuth(context, value, imageWidget, placeholder, source);
        } else {
            DynappImageLoader.getInstance(context).loadPublic(context, value, imageWidget, placeholder, source);
        }
    }

    @Override
    public String bind(Context context, BindingRegistry bindingRegistry, View widget, ActionModel model, ContentNode sourceNode) {
        // The cast throws for views that are not ImageViews, since no type check comes first.
        ImageView imageWidget = (ImageView) widget;
        String resolvedValue = null;
        try {
            // Assumes the model has a source. A missing "default" becomes a literal source with an
            // empty value, so defaultSource is not null here.
            JSONObject defaultSource = BindingResolver.toSource(model.getSource().optString("default"));
            if (model.getSource().has("value")) {
                // The default is used already when "value" resolves to null.
                resolvedValue = BindingResolver.resolveTextWithFallback(context, model.getSource(), defaultSource, sourceNode);
                Drawable icon = bindingRegistry.loadDrawable(context, resolvedValue);
                // A value that resolves but names no loadable drawable gets a second try with the
                // default.
                if (icon == null && defaultSource != null) {
                    String resolvedDefaultValue = BindingResolver.resolveTextFromSource(context, defaultSource, sourceNode);
                    // Skips reloading when the default text is the same as the value that just
                    // failed.
                    if (resolvedDefaultValue != null && !resolvedDefaultValue.equals(resolvedValue)) {
                        icon = bindingRegistry.loadDrawable(context, resolvedDefaultValue);
                    }
                }
                imageWidget.setImageDrawable(icon);
            } else if (model.getSource().has("url")) {
                resolvedValue = BindingResolver.resolveTextKey(context, model.getSource(), sourceNode, "url");
                // The default drawable serves as the placeholder while the URL image loads.
                Drawable placeholderDrawable = bindingRegistry.loadDrawable(context, BindingResolver.resolveTextFromSource(context, defaultSource, sourceNode));
                if (!TextUtils.isEmpty(resolvedValue)) {
                    loadImage(context, placeholderDrawable, resolvedValue, imageWidget, model.getSource());
                } else if (placeholderDrawable != null) {
                    DynappImageLoader.clear(context, imageWidget);
                    imageWidget.setImageDrawable(placeholderDrawable);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to bind " + model.getSource() + " to " + model.getViewName(), e);
        }
        // Returns the resolved value or URL text, or null if the source has neither key or an
        // IOException occurred first.
        return resolvedValue;
    }
}
