/*
 * Fills a dropdown spinner with an adapter built from the source's config, the resolved item text
 * and the spinner's arrow color. It then attaches a selection applier that holds the resolved
 * selection value.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

import se.lanteno.dynapp.ActionModel;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.cell.dynamic.collection.DropdownAdapter;
import se.lanteno.dynapp.cell.dynamic.collection.DropdownSpinner;
import se.lanteno.dynapp.cell.dynamic.collection.SelectionApplier;
import se.lanteno.dynapp.content.ContentNode;

class DropdownBinder implements ViewBinder {

    @Override
    public String bind(Context context, BindingRegistry environment, View view, ActionModel action, ContentNode content) {
        // Views that are not an instance of AppCompatSpinner throw before any binding happens.
        if (!(view instanceof androidx.appcompat.widget.AppCompatSpinner)) {
            throw new RuntimeException("Trying to bind using " + DropdownBinder.class.getSimpleName() + " on " + view);
        }

        JSONObject source = action.getSource();
        if (source != null) {
            JSONObject config = source.optJSONObject("config");
            // A config object is passed as its JSON text, with no binding resolution inside it.
            String configStr = config == null ? source.optString("config") : config.toString();
            // The selection is resolved as a value, not text, so the applier receives whatever
            // type the binding produces.
            Object selection = BindingResolver.resolveValueFromString(context, source.optString("selection"), content);
            // Passing the check above is not enough; the view must also be a DropdownSpinner, or
            // this cast throws ClassCastException.
            DropdownSpinner spinner = (DropdownSpinner) view;
            DropdownAdapter adapter = new DropdownAdapter(context, configStr, BindingResolver.resolveTextFromSource(context, source, content), spinner.getArrowColor());
            // The applier is attached to the adapter before the adapter is installed on the
            // spinner.
            adapter.addListener(new SelectionApplier(spinner, selection));
            spinner.setAdapter(adapter);
        }

        return null;
    }
}
