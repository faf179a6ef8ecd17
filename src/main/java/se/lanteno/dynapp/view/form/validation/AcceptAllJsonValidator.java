/*
 * JSON validator that accepts every object, including null, and has no error message.
 */
package se.lanteno.dynapp.view.form.validation;

import org.json.JSONObject;

public class AcceptAllJsonValidator implements JsonValidator {

    @Override
    public String getMessage() {
        return null;
    }

    @Override
    public boolean isValid(JSONObject value) {
        return true;
    }

}
