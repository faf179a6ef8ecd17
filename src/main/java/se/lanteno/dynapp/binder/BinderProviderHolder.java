/*
 * Lazily builds and caches one ViewBinderRegistry for the process. It uses the class named by the
 * config's view binder provider entry when that class loads and implements ViewBinderRegistry, and
 * a default ViewBinderProvider otherwise.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.util.Log;

import se.lanteno.dynapp.DynappConfig;

public class BinderProviderHolder {
    private static final String TAG = "o0";

    private static ViewBinderRegistry provider;

    private static ViewBinderRegistry createProvider(Context context) {
        ViewBinderRegistry binderProvider;
        try {
            binderProvider = null;
            DynappConfig dynappConfig = DynappConfig.loadFromAssets(context);
            if (dynappConfig.getViewBinderProvider() != null) {
                // Reflection needs a public no-argument constructor; any failure in loading or
                // creating the class is caught below and leads to the default.
                Object provider = Class.forName(dynappConfig.getViewBinderProvider()).newInstance();
                if (provider instanceof ViewBinderRegistry) {
                    binderProvider = (ViewBinderRegistry)provider;
                }
            }
        } catch (Exception e) {
            binderProvider = null;
            Log.e(TAG, "Could not create ViewBinderProvider", e);
        }
        // Covers a missing config entry, a class that is not a ViewBinderRegistry, and any
        // exception.
        if (binderProvider == null) {
            return new ViewBinderProvider(); //Default binder provider
        }
        return binderProvider;
    }

    public static ViewBinderRegistry getProvider(Context context){
        // Only the Context of the first call matters; later calls return the cached provider and
        // ignore their argument.
        if(provider == null){
            provider = createProvider(context);
        }
        return provider;
    }
}
