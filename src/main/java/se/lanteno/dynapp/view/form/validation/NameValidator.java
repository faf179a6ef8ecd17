package se.lanteno.dynapp.view.form.validation;

/**
 * Name validator
 */
public class NameValidator implements FieldValidator {


    @Override
    public boolean isValid(String value) {
        // A null value is invalid. The pattern needs at least one character, so "" fails as well.
        if (value == null) return false;
        /*
         * This pattern allows letters (unicode property \p{L}), 0-9, space
         * and the characters . , ( ) ! ? : / + * = @ ' _ -
         */
        return value.matches("^[\\p{L}0-9 .,()!?:/+*=@'_-]+$");
    }

    @Override
    public String getMessage() {
        return "Value is not a valid name.";
    }

}
