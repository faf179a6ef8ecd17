/*
 * Holds a JSONObject supplied through setJsonValue and also publishes it to the FormContext as a
 * variable named by the config's "key". Typed text is ignored, and the field is valid once any
 * object has been set.
 */
package se.lanteno.dynapp.view.form;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectField implements FormField {

    private JSONObject config;
    private JSONObject value;
    private FormContext listener;
    private JsonObjectView view;

    public JsonObjectField(JSONObject config, FormContext listener) {
        this.listener = listener;
        this.config = config;
    }

    public void setJsonValue(JSONObject jsonValue) {
        this.value = jsonValue;
        try {
            // If the config has no "key", getString throws and the variable is not published, but
            // the value is still stored above.
            String variableName = config.getString("key");
            listener.setVariable(variableName, jsonValue);
        } catch (JSONException e) {
            // ignore..
        }
    }

    @Override
    public boolean isValid() {
        // Reports invalid without showing any error message.
        return value != null;
    }

    @Override
    public void refresh() {
        if (value != null) {
            // Needs a view set through setListener when a value exists.
            view.showJson(value);
        }
    }

    @Override
    public Object getValueOrNull() {
        return getValue();
    }

    @Override
    public void setListener(FieldListener listener) {
        this.view = (JsonObjectView) listener;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(String text) {}

    public interface JsonObjectView extends FieldListener {

        void showJson(JSONObject object);
    }
}
