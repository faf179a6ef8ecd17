/*
 * Attaches a PopupCell to a MenuWidthAware view. The popup gets the source's config and the
 * resolved text value of the source, and a new PopupCell is built on each bind.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

import se.lanteno.dynapp.ActionModel;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.cell.dynamic.collection.PopupCell;
import se.lanteno.dynapp.cell.dynamic.layouts.MenuWidthAware;
import se.lanteno.dynapp.content.ContentNode;

public class CollectionDataBinder implements ViewBinder {
    @Override
    public String bind(Context context, BindingRegistry bindingRegistry, View widget, ActionModel model, ContentNode sourceNode) {
        // The view must also be a View, since it is passed to attachPopup as the anchor.
        if (!(widget instanceof MenuWidthAware)) {
            throw new RuntimeException("Trying to bind using " + CollectionDataBinder.class.getSimpleName() + " on " + widget);
        }
        JSONObject source = model.getSource();
        if (source != null) {
            String config;
            JSONObject configSource = source.optJSONObject("config");
            if (configSource == null) {
                config = source.optString("config");
            } else {
                // An object config is passed on as its JSON text without resolving it, unlike in
                // CollectionBinder.
                config = configSource.toString();
            }
            String value = BindingResolver.resolveTextFromSource(context, source, sourceNode);
            new PopupCell((MenuWidthAware) widget, context, config, value, sourceNode).attachPopup(widget);
        }
        // Returns null even though a value was resolved.
        return null;
    }
}
