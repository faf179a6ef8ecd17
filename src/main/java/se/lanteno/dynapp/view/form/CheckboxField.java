/*
 * A boolean form field whose initial state comes from the bound "value" text, which is resolved
 * synchronously in the constructor. The checked state and the last validation error are stored on
 * the field itself, so refresh can push both to a view attached later through setListener.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;

public class CheckboxField implements FormField {

    private CheckboxView view;
    private boolean checked;
    private boolean required;
    private String error;

    public CheckboxField(Context context, JSONObject config, ContentNode contentNode) {

        this.required = config.optBoolean("required", false);
        String value = BindingResolver.resolveTextFromString(context, config.optString("value", null), contentNode);
        setValue(value);
    }

    /**
     * The message is kept so that refresh can show it again once a view is attached.
     */
    private void setErrorMessage(String message) {
        this.error = message;
        if (view != null) {
            view.setError(message);
        }
    }

    @Override
    public Serializable getValue() {
        return checked;
    }

    @Override
    public boolean isValid() {
        if (required && !checked) {
            setErrorMessage("This checkbox is required");
            return false;
        }
        setErrorMessage(null);
        return true;
    }

    /**
     * Updates the state only. The view picks it up on the next refresh.
     */
    public void setChecked(boolean checked) {

        this.checked = checked;
    }

    @Override
    public void refresh() {
        // Needs a view set through setListener first.
        view.setError(error);
        view.setChecked(checked);
    }

    @Override
    public Object getValueOrNull() {

        return getValue();
    }

    @Override
    public void setListener(FieldListener listener) {
        this.view = (CheckboxView) listener;
    }

    @Override
    public void setValue(String text) {
        // Only the exact text "true" checks the box, so "TRUE", "1", an empty string or null leave
        // it unchecked.
        boolean checked = "true".equals(text);
        this.checked = checked;
        if (view != null) {
            view.setChecked(checked);
        }
    }

    public interface CheckboxView extends FieldListener {

        void setError(String error);
        void setChecked(boolean checked);
    }
}
