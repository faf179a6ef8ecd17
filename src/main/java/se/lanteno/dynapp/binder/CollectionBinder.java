/*
 * Binds a model source to a CollectionRecyclerView through a CollectionAdapter. Data is resolved
 * from the source when it has a "type". The adapter config is either a plain "config" string or,
 * when "config" is an object, the text that object resolves to. A new adapter is created when none
 * is set or when the config differs; otherwise the current adapter only gets the new data.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import se.lanteno.dynapp.ActionModel;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.cell.dynamic.collection.CollectionAdapter;
import se.lanteno.dynapp.cell.dynamic.collection.CollectionRecyclerView;
import se.lanteno.dynapp.content.ContentNode;

public class CollectionBinder implements ViewBinder {
    @Override
    public String bind(Context context, BindingRegistry bindingRegistry, View widget, ActionModel model, ContentNode sourceNode) {
        // A wrong view type is a configuration error and fails hard instead of being ignored.
        if (!(widget instanceof CollectionRecyclerView)) {
            throw new RuntimeException("Trying to bind using " + CollectionBinder.class.getSimpleName() + " on " + widget);
        }
        JSONObject source = model.getSource();
        if (source != null) {
            RecyclerView recyclerView = (CollectionRecyclerView) widget;
            Object res = null;
            // Without "type" the data stays null, so a source can supply only a config.
            if (source.has("type")) {
                res = BindingResolver.resolveValue(context, source, sourceNode);
            }
            if (recyclerView.getAdapter() == null) {
                String config;
                // optString gives an empty string when "config" is missing. An object config is
                // resolved as a binding, which lets the layout itself depend on data.
                JSONObject configSource = source.optJSONObject("config");
                if (configSource == null) {
                    config = source.optString("config");
                } else {
                    config = BindingResolver.resolveTextFromSource(context, configSource, sourceNode);
                }
                recyclerView.setAdapter(new CollectionAdapter(context, config, res));
            } else {
                String config;
                JSONObject configSource = source.optJSONObject("config");
                if (configSource == null) {
                    config = source.optString("config");
                } else {
                    config = BindingResolver.resolveTextFromSource(context, configSource, sourceNode);
                }
                // The cast assumes any adapter on this view was set by this binder.
                CollectionAdapter currentAdapter = (CollectionAdapter) recyclerView.getAdapter();
                // Reusing the adapter when the config is the same keeps its existing state and
                // only swaps the data; a changed config needs a fresh adapter.
                if (currentAdapter.differsFrom(config)) {
                    recyclerView.setAdapter(new CollectionAdapter(context, config, res));
                } else {
                    currentAdapter.setData(res);
                }
            }
        }
        // Always returns null, so no bound value is reported back to the caller.
        return null;
    }
}
