package se.lanteno.dynapp.view.form.validation;

import org.json.JSONObject;

/**
 * Json data validation utilized in form elements for
 * checking if the input state is acceptable or not.
 */
public interface JsonValidator {
    /**
     * Error message to be displayed when input is not valid.
     *
     * @return the invalid error message
     */
    String getMessage();

    /**
     * Checks if the passed value is valid according to the used validator.
     *
     * @param value the json to check
     *
     * @return true if valid else false
     */
    boolean isValid(JSONObject value);
}
