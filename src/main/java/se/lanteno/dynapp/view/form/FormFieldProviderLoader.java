/*
 * Supplies one FormFieldProvider for the whole process. On first use it reads the asset config and
 * creates the class named there, falling back to DynAppFormFieldProvider. The result is cached
 * statically, so later context arguments go unused.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.util.Log;

import se.lanteno.dynapp.DynappConfig;

public class FormFieldProviderLoader {
    private final static String TAG = "p";
    private static FormFieldProvider provider;

    private static FormFieldProvider createProvider(Context context) {
        try {
            DynappConfig config = DynappConfig.loadFromAssets(context);
            if (config.getFormFieldProvider() != null) {
                Class<?> c = Class.forName(config.getFormFieldProvider());
                Object object = c.newInstance();
                // A class that loads but does not implement FormFieldProvider also falls back to
                // the default.
                if (object instanceof FormFieldProvider) {
                    return (FormFieldProvider) object;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not create FormFieldProvider", e);
        }
        return new DynAppFormFieldProvider();
    }

    public static FormFieldProvider getProvider(Context context) {
        if (provider == null) {
            provider = createProvider(context);
        }
        return provider;
    }

}
