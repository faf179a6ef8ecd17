package se.lanteno.dynapp.view.form.validation;

/**
 * Used to validate a something that looks like an account number.
 */
public class AccountNumberValidator implements FieldValidator {

    @Override
    public boolean isValid(String value) {
        if (value == null) return false;
        // The whole string must be 1 to 16 digits or hyphens. "1234-5678" passes and "" fails.
        return value.matches("[0-9\\-]{1,16}");
    }

    @Override
    public String getMessage() {
        return "Value is not a valid account number.";
    }

}
