/*
 * Maps validator names to field validator instances. It is preloaded with five built-in names and
 * can be extended through addValidator. Unknown names fall back to a validator that accepts
 * everything.
 */
package se.lanteno.dynapp.view.form.validation;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DynAppFieldValidatorProvider implements FieldValidatorProvider {

    private static final String TAG = DynAppFieldValidatorProvider.class.getSimpleName();

    /**
     * Holds one instance per name, which is returned for every lookup of that name.
     */
    private final Map<String, FieldValidator> validators = new HashMap<>();

    public DynAppFieldValidatorProvider() {
        // Add predefined validators
        addValidator("IsPersonalName", new NameValidator());
        addValidator("IsBankAccount", new BankAccountValidator());
        addValidator("IsAmount", new AmountValidator());
        addValidator("IsMSISDN", new PhoneNumberValidator());
        addValidator("IsAccount", new AccountNumberValidator());
    }

    @Override
    public FieldValidator getValidator(String validatorName) {
        FieldValidator validator = validators.get(validatorName);
        if (validator == null) {
            Log.w(TAG, "Unsupported validator: " + validatorName);
            // A new accept-all validator is made on each miss and not stored, so a field with an
            // unknown validator name is never rejected.
            validator = new AcceptAllValidator();
        }
        return validator;
    }

    /**
     * A repeated name replaces the earlier entry, including a built-in one.
     */
    public void addValidator(String validatorName, FieldValidator validator) {
        validators.put(validatorName, validator);
    }

}
