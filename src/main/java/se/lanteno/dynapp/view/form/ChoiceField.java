/*
 * Models a single-choice form field whose options are the JSON objects in the config's "values"
 * array, with the choice kept as an index into that array. The constructor first picks the option
 * flagged "selected", then lets a bound "value" from the config override it through setValue. A
 * ChoiceFieldView attached by setListener receives checked state and error text from isValid,
 * setValue and refresh. getValue maps the index back to the chosen option's "value" string.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.JsonUtils;

public class ChoiceField implements FormField {

    private static final String TAG = "z";

    /**
     * -1 means nothing is chosen: getValue then returns null, and isValid fails when the field is
     * required.
     */
    private int selectedIndex = -1;
    private JSONArray values;
    private boolean required;
    private ChoiceFieldView view;
    private String error;

    public ChoiceField(Context context, JSONObject config, ContentNode contentNode) {
        this.values = JsonUtils.getJSONArrayByPath(config, "values");
        // A missing "values" entry becomes an empty array, so every later loop runs zero times
        // instead of needing a null check.
        if(this.values == null)
            this.values = new JSONArray();

        applyDefaults(context, config, contentNode);

        this.required = config.optBoolean("required", false);
    }

    private void applyDefaults(Context context, JSONObject config, ContentNode contentNode) {
        // Every option is checked, so when several carry "selected" true the last one wins (flags
        // on options 1 and 3 leave index 3); an entry that is not an object is logged and skipped.
        for(int i = 0; i < values.length(); ++i) {
            try {
                JSONObject value = values.getJSONObject(i);
                if(value.optBoolean("selected", false)) {
                    this.selectedIndex = i;
                }
            } catch(JSONException x) {
                Log.e(TAG, "Failed to parse configuration");
            }
        }

        String value = config.optString("value", null);
        String overriddenValue = BindingResolver.resolveTextFromString(context, value, contentNode);
        // The bound value is applied only when it resolves to non-empty text, so an empty binding
        // keeps the "selected" default; text matching no option also leaves the index unchanged.
        if(!TextUtils.isEmpty(overriddenValue)) {
            setValue(overriddenValue);
        }
    }

    @Override
    public boolean isValid() {
        // The error is stored as well as pushed, because the view may not be attached yet and
        // refresh shows it later.
        if(required && selectedIndex == -1) {
            error = "This field is required";
            if(view != null)
                view.setError("This field is required");
            return false;
        } else {
            error = null;
            if(view != null)
                view.setError(null);
            return true;
        }
    }

    /**
     * The index is not range-checked; one past the end makes getValue log and return an empty
     * string.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void refresh() {
        // With nothing chosen the view's checked state is left as it is; refresh expects
        // setListener to have been called.
        if(selectedIndex != -1) {
            view.setChecked(selectedIndex);
        }
        view.setError(error);
    }

    @Override
    public Object getValueOrNull() {
        return getValue();
    }

    @Override
    public void setListener(FieldListener fieldListener) {
        // The listener must implement ChoiceFieldView, or this cast throws ClassCastException.
        this.view = (ChoiceFieldView) fieldListener;
    }

    @Override
    public Object getValue() {
        if(selectedIndex == -1)
            return null;

        try {
            JSONObject value = this.values.getJSONObject(selectedIndex);
            return value.getString("value");
        } catch(JSONException jx) {
            Log.e(TAG, "Failed to parse configuration");
            return "";
        }
    }

    @Override
    public void setValue(String newValue) {
        try {
            for(int i = 0; i < this.values.length(); ++i) {
                JSONObject value = this.values.getJSONObject(i);
                // When several options share the value the last match wins, but the view is told
                // to check each one in turn; an option without a "value" key throws and ends the
                // loop early.
                if(newValue.equals(value.getString("value"))) {
                    this.selectedIndex = i;
                    if(this.view != null)
                        this.view.setChecked(i);
                }
            }
        } catch(JSONException jx) {
            Log.e(TAG, "Failed to parse values");
        }
    }

    public interface ChoiceFieldView extends FieldListener {
        void setError(String value);

        void setChecked(int selectedIndex);
    }
}
