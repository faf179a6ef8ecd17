/*
 * Loads an animation into a LottieAnimationView from "value" or from "url" in the model's source.
 * "value" is read as a locally existing file path or, failing that, as inline animation JSON. A
 * "config" key is then resolved and passed to a new LottieCommandHandler for the view.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

import se.lanteno.dynapp.ActionModel;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.cell.dynamic.widget.animation.LottieCommandHandler;
import se.lanteno.dynapp.content.ContentNode;
import timber.log.Timber;

public class LottieBinder implements ViewBinder {
    /**
     * Reads the whole file as UTF-8 text. Returns null on IOException, and the stream is closed in
     * every case.
     */
    private String readAnimationFile(ResourceLoader loader, String sourceValue) {
        InputStream stream = null;
        try {
            stream = loader.openStream(sourceValue);
            byte[] content = IoUtils.readBytes(stream);
            return new String(content, "UTF-8");
        } catch (IOException e) {
            Timber.e(e, "Could not load animation from file: " + sourceValue);
            return null;
        } finally {
            IoUtils.closeQuietly(stream);
        }
    }

    @Override
    public String bind(Context context, BindingRegistry bindingRegistry, View widget, ActionModel model, ContentNode sourceNode) {
        // A wrong view type is a configuration error and fails hard.
        if (!(widget instanceof com.airbnb.lottie.LottieAnimationView)) {
            throw new RuntimeException("Needs an instance of LottieAnimationView to bind.");
        }

        com.airbnb.lottie.LottieAnimationView animationView = (com.airbnb.lottie.LottieAnimationView) widget;

        JSONObject source = model.getSource();
        if (source == null) {
            return null;
        }

        String resolvedValue = null;
        // "value" takes precedence over "url" when both are present.
        if (source.has("value")) {
            resolvedValue = BindingResolver.resolveTextFromSource(context, source, sourceNode);
            ResourceLoader loader = new ResourceLoader(context);
            String animationData = null;
            String animationSourceData = null;
            // A value naming an existing local file is read from disk; any other value is taken to
            // be the animation JSON itself.
            if (loader.existsLocally(resolvedValue)) {
                animationData = readAnimationFile(loader, resolvedValue);
                animationSourceData = resolvedValue;
            } else {
                animationData = resolvedValue;
            }
            // A local file that failed to load leaves the current animation in place.
            if (animationData != null) {
                // The second argument is Lottie's cache key: the file path for local files and
                // null for inline JSON.
                animationView.setAnimationFromJson(animationData, animationSourceData);
            }
        } else if (source.has("url")) {
            // Resolved through the "url" key, so the source's "value" is not involved.
            resolvedValue = BindingResolver.resolveTextKey(context, source, sourceNode, "url");
            animationView.setAnimationFromUrl(resolvedValue);
        }
        if (source.has("config")) {
            // The config string is resolved as a binding expression. The handler is created for
            // the view, and no reference to it is kept here.
            new LottieCommandHandler(animationView,
                    BindingResolver.resolveTextFromString(context, source.optString("config"), sourceNode));
        }
        // Returns the resolved value or URL, or null when the source has neither.
        return resolvedValue;
    }
}
