/*
 * Field validator that accepts every value, including null, with no error message.
 */
package se.lanteno.dynapp.view.form.validation;

public class AcceptAllValidator implements FieldValidator {

    @Override
    public String getMessage() {
        return null;
    }

    @Override
    public boolean isValid(String value) {
        return true;
    }

}
