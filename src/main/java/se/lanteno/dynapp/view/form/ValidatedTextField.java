/*
 * State for a text input that enforces a required flag and an optional named validator, and that
 * can be bound to a local form value. Its text comes from the spec's value, resolved against the
 * content node, and every set pushes it to the input view through the listener. isValid records an
 * error message and pushes it the same way. When the spec's value is an object of type local, the
 * field registers itself with the form context under that object's value name, which getKey also
 * returns.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.view.form.validation.FieldValidator;
import se.lanteno.dynapp.view.form.validation.ValidatorProviderLoader;

public class ValidatedTextField implements FormField, BindingTarget {

    private ValidatedTextFieldListener listener;

    private JSONObject config;
    private FieldValidator validator;

    private boolean required;
    private FormContext formContext;
    private String text;
    private String error;

    public ValidatedTextField(Context context, JSONObject spec, ContentNode content, FormContext formContext) {
        this.formContext = formContext;
        this.config = spec;
        String validation = this.config.optString("validation", null);
        if (validation != null) {
            // The validator is looked up by the name in validation; without that key, only the
            // required check applies.
            validator = ValidatorProviderLoader.getProvider(context).getValidator(validation);
        }
        text = FieldBindingRegistry.resolveValue(context, this.config.optString("value", ""), content);
        bindLocalValue(spec.optJSONObject("value"));
        required = spec.optBoolean("required", false);
    }

    private void bindLocalValue(JSONObject field) {
        if (field == null) {
            return;
        }
        if ("local".equals(field.optString("type"))) {
            // Registers this field as a binding target under the name held in the object's value
            // entry.
            formContext.registerField(this, field.optString("value"));
        }
    }

    public interface ValidatedTextFieldListener extends FieldListener {
        void setInputText(String text);
        void setErrorText(String error);
    }

    private void showError(String error) {
        this.error = error;
        if (listener != null) {
            listener.setErrorText(error);
        }
    }

    @Override
    public String getKey() {
        String key = "";
        try {
            JSONObject valueObject = config.getJSONObject("value");
            // If value is not an object or has no value entry of its own, the key stays empty.
            key = valueObject.getString("value");
        } catch (JSONException e) {
            // no bound key, fall back to empty
        }
        return key;
    }

    @Override
    public boolean isValid() {
        // The required check runs first, so an empty required field reports the required message
        // rather than the validator's; null text counts as empty.
        if (required && TextUtils.isEmpty(text)) {
            showError("This field is required");
            return false;
        }
        if (validator != null) {
            if (!validator.isValid(text)) {
                showError(validator.getMessage());
                return false;
            }
        }
        // Passing null clears any earlier error once the text passes.
        showError(null);
        return true;
    }

    @Override
    public void setValue2(String value) {
        this.text = value;
        if (listener != null) {
            listener.setInputText(value);
        }
    }

    @Override
    public void refresh() {
        // Needs setListener first; it republishes both the text and the last error, which is null
        // when there is none.
        listener.setInputText(text);
        listener.setErrorText(error);
    }

    @Override
    public Object getValueOrNull() {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        return text;
    }

    @Override
    public void setListener(FieldListener listener) {
        this.listener = (ValidatedTextFieldListener) listener;
    }

    @Override
    public Object getValue() {
        return text;
    }

    /**
     * Stores the text without notifying the listener, and turns an empty string into null.
     */
    public void setTextSilently(String value) {
        if (TextUtils.isEmpty(value)) {
            this.text = null;
        } else {
            this.text = value;
        }
    }

    public void setValue(String text) {
        this.text = text;
        if (listener != null) {
            listener.setInputText(text);
        }
    }
}
