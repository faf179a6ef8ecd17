package se.lanteno.dynapp.view.form.validation;

/**
 * Used to validate an amount of money.
 */
public class AmountValidator implements FieldValidator {

    @Override
    public boolean isValid(String value) {
        if (value == null) return false;
        // 1 to 16 digits, optionally followed by a dot or comma and 1 or 2 decimals. "100",
        // "99.5" and "12,50" pass; "", "-5", "1.234" and "1 000" fail.
        return value.matches("[0-9]{1,16}([.,][0-9]{1,2})?");
    }

    @Override
    public String getMessage() {
        return "Value is not a valid amount.";
    }

}
