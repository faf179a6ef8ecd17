/*
 * Creates one field validator provider and caches it for later calls. It uses the class named in
 * the app config loaded from assets, or the built-in provider when the config names none.
 */
package se.lanteno.dynapp.view.form.validation;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Constructor;

import se.lanteno.dynapp.DynappConfig;

public class ValidatorProviderLoader {

    /**
     * Set on the first getProvider call; later calls return it and ignore their context.
     */
    private static FieldValidatorProvider provider;

    private static FieldValidatorProvider createProvider(final Context context) {
        try {
            final DynappConfig dappConfig = DynappConfig.loadFromAssets(context);
            if (!TextUtils.isEmpty(dappConfig.getFieldValidatorProvider())) {
                String classpath =  dappConfig.getFieldValidatorProvider();
                final Class<?> clClass = Class.forName(classpath);
                // Takes the first public constructor the class reports and calls it with no
                // arguments.
                final Constructor<?> cInstance = clClass.getConstructors()[0];
                return (FieldValidatorProvider) cInstance.newInstance();
            }
        } catch (Exception e) {
            // A failure to load the config or create the class is rethrown unchecked, with no
            // fallback to the built-in provider.
            throw new RuntimeException(e);
        }
        return new DynAppFieldValidatorProvider();
    }

    public static FieldValidatorProvider getProvider(final Context context) {
        if (provider == null) {
            provider = createProvider(context);
        }
        return provider;
    }

}
