/*
 * Accepts 7 to 18 characters, all of them digits; null fails.
 */
package se.lanteno.dynapp.view.form.validation;

/**
 * Used to validate phone numbers.
 */
public class PhoneNumberValidator implements FieldValidator {

    @Override
    public boolean isValid(String value) {
        if (value == null) return false;
        // No plus sign, spaces or hyphens are allowed: "1234567" passes and "123-4567" fails.
        return value.matches("[0-9]{7,18}");
    }

    @Override
    public String getMessage() {
        return "Value is not a valid phone number.";
    }

}
