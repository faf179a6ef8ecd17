/*
 * Resolves a field validator from its name.
 */
package se.lanteno.dynapp.view.form.validation;

public interface FieldValidatorProvider {
    FieldValidator getValidator(String validatorName);
}
