/*
 * Holds a text field's value, error message, required flag and optional validator, and pushes
 * changes to a TextFieldListener once one is set. The constructor resolves the "value" entry
 * through FieldBindingRegistry. When "value" is a JSON object of type "local", the field also
 * registers itself with the form context under that object's "value" key. isValid checks the
 * required flag first, then the validator, and shows the first failing message or clears the
 * error.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.view.form.validation.FieldValidator;
import se.lanteno.dynapp.view.form.validation.ValidatorProviderLoader;

public class TextField2 implements FormField, BindingTarget {


    private String text;
    private String error;
    private TextFieldListener listener;
    private FieldValidator validator;
    private JSONObject config;
    private boolean required;

    public TextField2(Context context, JSONObject json, ContentNode dataSource, FormContext formContext) {
        config = json;

        String validation = config.optString("validation", null);
        if (validation != null) {
            validator = ValidatorProviderLoader.getProvider(context).getValidator(validation);
        }
        // optString turns an object "value" into its JSON text, which is resolved here as well;
        // the local registration below is a separate step.
        text = FieldBindingRegistry.resolveValue(context, config.optString("value", ""), dataSource);
        required = config.optBoolean("required", false);
        bindLocalValue(config.optJSONObject("value"), formContext);
    }

    private void bindLocalValue(JSONObject optJSONObject,
                                FormContext formContext) {
        if(optJSONObject == null)
            return;

        if("local".equals(optJSONObject.optString("type"))){
            formContext.registerField(this, optJSONObject.optString("value"));
        }
    }

    private void showError(String msg) {
        error = msg;
        if (this.listener != null) {
            listener.setError(msg);
        }
    }

    private void showText(String msg) {
        text = msg;

        if (this.listener != null) {
            listener.setText(msg);
        }
    }

    /**
     * Returns the key used in bindLocalValue, or an empty string when "value" is not an object
     * holding a "value" entry.
     */
    @Override
    public String getKey() {
        try {
            return config.getJSONObject("value").getString("value");
        } catch (JSONException e) {
            return "";
        }

    }

    @Override
    public boolean isValid() {
        // Example: a required field with text "" shows "This field is required" and never reaches
        // the validator. Without a listener no error is stored or shown, but the result is the
        // same.
        if (required && TextUtils.isEmpty(text)) {
            if (listener != null)
                showError("This field is required");
            return false;
        }

        if (validator != null) {
            if (!validator.isValid(text)) {
                if (listener != null)
                    showError(validator.getMessage());
                return false;
            }
        }

        if (listener != null)
            showError(null);

        return true;
    }

    @Override
    public void setValue2(String newText) {
       showText(newText);
    }

    public String getText() {
        return text;
    }

    /**
     * Needs a listener; re-sends the stored text and error to it.
     */
    @Override
    public void refresh() {
        listener.setText(text);
        listener.setError(error);
    }

    /**
     * Both empty and null text read as null here, while getValue returns the text as it is.
     */
    @Override
    public Object getValueOrNull() {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        return text;
    }

    @Override
    public void setListener(FieldListener listener2) {
        this.listener = (TextFieldListener)listener2;
    }

    @Override
    public Object getValue() {
        return text;
    }

    /**
     * Changes the text without notifying the listener, unlike setValue.
     */
    public void setTextSilently(String text2) {
        this.text = text2;
    }

    @Override
    public void setValue(String newText) {
       showText(newText);
    }

    public interface TextFieldListener extends FieldListener {
        void setText(String str);
        void setError(String str);
    }

}
