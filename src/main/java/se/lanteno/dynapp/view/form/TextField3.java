/*
 * A text form field with a required flag and an optional named validator taken from the config's
 * "validation" entry through the ValidatorProviderLoader provider. The value and the last error
 * are held on the field and pushed to the TextFieldView when they are set, and again on refresh.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.view.form.validation.FieldValidator;
import se.lanteno.dynapp.view.form.validation.FieldValidatorProvider;
import se.lanteno.dynapp.view.form.validation.ValidatorProviderLoader;

public class TextField3 implements FormField, Releasable {

    private TextFieldView view;
    private String value;
    private String error;
    private FieldValidator inputValidator;
    private boolean required;

    public TextField3(Context context, JSONObject config) {

        required = config.optBoolean("required", false);
        // Without a "validation" entry this is null, and no validator is looked up.
        String validator = config.optString("validation", null);
        if (validator != null) {
            FieldValidatorProvider loader = ValidatorProviderLoader.getProvider(context);
            this.inputValidator = loader.getValidator(validator);
        }
    }

    private void showError(String message) {
        this.error = message;
        if (view != null) {
            view.setError(message);
        }
    }

    @Override
    public boolean isValid() {

        // The required check runs before the validator, so an empty required field shows the
        // required message. A value never set counts as empty.
        if (required && TextUtils.isEmpty(value)) {
            showError(LocalizationManager.getInstance().getMessage("dynapp.default.input.value.required"));
            return false;
        }

        // A field that is not required can reach the validator with an empty or null value.
        if (inputValidator != null && !inputValidator.isValid(value)) {
            showError(inputValidator.getMessage());
            return false;
        }

        // Clears any earlier error on both the field and the view.
        showError(null);
        return true;
    }

    @Override
    public void release() {
        // Clears only the view; the stored value and error stay on the field.
        if (view != null) {
            view.clear();
        }
    }

    @Override
    public void refresh() {
        // Needs a view set through setListener first.
        view.setText(value);
        view.setError(error);
    }

    @Override
    public Object getValueOrNull() {
        return value;
    }

    @Override
    public void setListener(FieldListener listener) {
        this.view = (TextFieldView) listener;
    }

    @Override
    public Object getValue() {

        return value;
    }

    @Override
    public void setValue(String text) {
        this.value = text;
        if (this.view != null) {
            this.view.setText(text);
        }
    }

    public interface TextFieldView extends FieldListener {

        void setText(String text);
        void clear();
        void setError(String error);
    }
}
