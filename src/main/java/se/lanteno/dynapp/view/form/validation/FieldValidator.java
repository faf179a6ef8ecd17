package se.lanteno.dynapp.view.form.validation;

/**
 * Input field validation utilized in form elements for
 * checking if a field input state is acceptable or not.
 */
public interface FieldValidator {
    /**
     * Error message to be displayed when input is not valid.
     *
     * @return the invalid error message
     */
    String getMessage();

    /**
     * Checks if the passed value is valid according to the used validator.
     *
     * @param value value to check
     *
     * @return true if valid else false
     */
    boolean isValid(String value);
}
