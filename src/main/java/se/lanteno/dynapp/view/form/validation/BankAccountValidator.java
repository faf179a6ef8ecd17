/*
 * Accepts 1 to 32 characters, each a digit or a hyphen; null fails.
 */
package se.lanteno.dynapp.view.form.validation;

/**
 * Used to validate a bank account number.
 */
public class BankAccountValidator implements FieldValidator {

    @Override
    public boolean isValid(String value) {
        if (value == null) return false;
        // matches() must cover the whole string, so "12-34" passes and "12 34" fails.
        return value.matches("[0-9\\-]{1,32}");
    }

    @Override
    public String getMessage() {
        return "Value is not a valid bank account.";
    }

}
