/*
 * Compares two numbers read from the validated JSON at paths named in the config, and passes when
 * the first is at least the second; a null config or value always fails.
 */
package se.lanteno.dynapp.view.form.validation;

import org.json.JSONObject;

import se.lanteno.dynapp.util.JsonUtils;

/**
 * Checks if the a property.amountcurrent value is greater or equals than a property.amountsubtract.
 *
 * Uses property.errormessage as error message if invalid.
 */
public class CheckAmountValidator implements JsonValidator {

    private final JSONObject config;

    public CheckAmountValidator(JSONObject config) {
        this.config = config;
    }

    @Override
    public String getMessage() {
        if (config == null) return "Failed to load valid configuration";
        // A config without "errormessage" falls back to the same text as a missing config.
        return config.optString("errormessage", "Failed to load valid configuration");
    }

    @Override
    public boolean isValid(JSONObject value) {
        if (config == null || value == null) {
            return false;
        }
        try {
            // Example: config amountcurrent "balance" and amountsubtract "amount", with the value
            // giving "100" and "150.5" at those paths, yields 100 >= 150.5, so false.
            double amountCurrent = Double.parseDouble(JsonUtils.getStringByPath(value, config.optString("amountcurrent")));
            double amountSubtract = Double.parseDouble(JsonUtils.getStringByPath(value, config.optString("amountsubtract")));
            return amountCurrent >= amountSubtract;
        } catch (NumberFormatException nfx) {
            return false;
        }
    }

}
