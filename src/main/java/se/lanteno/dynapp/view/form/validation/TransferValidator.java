package se.lanteno.dynapp.view.form.validation;

import org.json.JSONObject;

/**
 * Used to check if two fields have the same value.
 * Usable as a JsonValidator placed on a form.
 */
public class TransferValidator implements JsonValidator {

    boolean valid;
    private JSONObject config;
    boolean hasConfig;

    public TransferValidator(JSONObject config) {
        // Settings come from the nested "confirmfields" object. Without it, every value is
        // invalid.
        this.config = config.optJSONObject("confirmfields");
        hasConfig = this.config != null;
    }

    @Override
    public String getMessage() {
        if (!hasConfig) {
            return "Failed to load valid configuration";
        }
        return config.optString("errormessage", "Failed to load valid configuration");
    }

    @Override
    public boolean isValid(JSONObject value) {
        if (!hasConfig) {
            return false;
        }
        // Delegates to ConfirmFieldsValidator and keeps the latest result in valid.
        valid = new ConfirmFieldsValidator(config).isValid(value);
        return valid;
    }
}
