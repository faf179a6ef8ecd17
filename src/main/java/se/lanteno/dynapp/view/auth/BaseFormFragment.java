/*
 * Gives form screens a shared frame. onCreate captures the selection content of the action state
 * once and builds two binding registries from the list configuration. onCreateView then lets each
 * subclass inflate its own layout into the inherited form container before the container is set
 * up. Subclasses supply the layout id and a view-ready hook, and read the backend name, item
 * content key and captured content from the same configuration.
 */
package se.lanteno.dynapp.view.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.view.BaseContentFragment;

public abstract class BaseFormFragment extends BaseContentFragment {
    private BindingRegistry bindings;
    private BindingRegistry itemBindings;
    private ContentNode contentSource;

    /**
     * Runs from onCreate and again on every locale change. With no configuration both registries
     * get an empty array, and both take the current view mode.
     */
    private void rebuildBindings() {
        JSONObject config = getListConfig();
        JSONArray rawBindings = config == null ? new JSONArray() : config.optJSONArray("bindings");
        bindings = new BindingRegistry(rawBindings);
        bindings.setState(getViewMode());

        JSONArray rawItemBindings = config == null ? new JSONArray() : config.optJSONArray("itembindings");
        itemBindings = new BindingRegistry(rawItemBindings);
        itemBindings.setState(getViewMode());
    }

    @Override
    public void onLocaleChanged(String locale) {
        super.onLocaleChanged(locale);
        rebuildBindings();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Read only here; getFormContent returns this same node for the rest of the fragment's
        // life.
        contentSource = getActionState().getSelectionContent();
        rebuildBindings();
    }

    @Override
    public final View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState
    ) {
        View superView = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup parent = superView.findViewById(ViewIds.form_container);

        // The container is passed as parent only for layout parameters; the view is attached by
        // hand at the end, after any children the base layout already holds.
        View formInnerView = inflater.inflate(getLayoutResId(), parent, false);
        parent.addView(formInnerView, parent.getChildCount());

        // The subclass hook runs on the inner view before setupContainer is given the outer view.
        onViewReady(formInnerView, savedInstanceState);
        setupContainer(superView);

        return superView;
    }

    protected abstract void onViewReady(
            View view, @Nullable Bundle savedInstanceState);

    protected abstract int getLayoutResId();

    protected String getBackendName() {
        JSONObject config = getListConfig();
        // A missing "backend" key, or no configuration at all, gives "default".
        if (config == null || config.optString("backend", null) == null) {
            return "default";
        }
        return config.optString("backend");
    }

    protected ContentNode getFormContent() {
        return contentSource;
    }

    @Override
    protected String getItemContentKey() {
        JSONObject config = getListConfig();
        if (config == null) {
            return "items";
        }
        return config.optString("itemcontentkey", "items");
    }

}
