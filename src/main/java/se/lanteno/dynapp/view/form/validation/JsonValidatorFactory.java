/*
 * Builds a new JSON validator for a validator name, handing it the configuration object for that
 * validator.
 */
package se.lanteno.dynapp.view.form.validation;

import android.util.Log;

import org.json.JSONObject;

public class JsonValidatorFactory {

    private static final String TAG = "l";

    /**
     * Names match case-sensitively; any other name, including null, is logged and gets a validator
     * that accepts everything.
     */
    public static JsonValidator create(String validatorName, JSONObject obj) {
        if ("confirmfields".equals(validatorName)) {
            return new ConfirmFieldsValidator(obj);
        } else if ("checkamount".equals(validatorName)) {
            return new CheckAmountValidator(obj);
        } if ("transfer".equals(validatorName)) {
            return new TransferValidator(obj);
        } else {
            Log.w(TAG, "Unsupported validator: " + validatorName);
            return new AcceptAllJsonValidator();
        }
    }

}
