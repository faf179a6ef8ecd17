/*
 * Passes only when the fields named by the config keys "field" and "confirmfield" are both present
 * in the value, non-empty and equal; a null config or value fails.
 */
package se.lanteno.dynapp.view.form.validation;

import org.json.JSONObject;

/**
 * Used to check if two fields have the same value.
 * Usable as a JsonValidator placed on a form.
 */
public class ConfirmFieldsValidator implements JsonValidator {

    private final JSONObject config;

    public ConfirmFieldsValidator(JSONObject config) {
        this.config = config;
    }

    @Override
    public String getMessage() {
        if (config == null) return "Failed to load valid configuration";
        return config.optString("errormessage", "Failed to load valid configuration");
    }

    @Override
    public boolean isValid(JSONObject value) {
        if (config == null || value == null) {
            return false;
        }
        // The null default makes a missing field distinguishable from an empty one.
        String source = value.optString(config.optString("field"), null);
        String destination = value.optString(config.optString("confirmfield"), null);
        // Example: {"pin":"1234","pin2":"1234"} with field "pin" and confirmfield "pin2" passes,
        // while two empty values fail even though they are equal.
        return !(source == null || destination == null || source.length() <= 0 || destination.length() <= 0) && source.equals(destination);
    }

}
