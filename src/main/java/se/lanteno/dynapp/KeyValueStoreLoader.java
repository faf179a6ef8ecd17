/*
 * Supplies one process-wide KeyValueStoreFactory, built from the class named in the asset config
 * or the default provider.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.text.TextUtils;

public class KeyValueStoreLoader {

    private static KeyValueStoreFactory provider;

    private static KeyValueStoreFactory createProvider(Context context) {
        try {
            DynappConfig config = DynappConfig.loadFromAssets(context);
            if (!TextUtils.isEmpty(config.getKeyValueStoreProvider())) {
                // Takes the first public constructor and calls it with no arguments, so the class
                // should declare a single public no-argument constructor. Any failure is rethrown
                // as a RuntimeException.
                return (KeyValueStoreFactory)Class.forName(config.getKeyValueStoreProvider()).getConstructors()[0].newInstance();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return new DefaultKeyValueStoreProvider();
    }

    /**
     * The first call fixes the provider, and contexts passed to later calls are ignored.
     */
    public static synchronized KeyValueStoreFactory getProvider(Context context) {
        if (provider == null) {
            provider = createProvider(context);
        }
        return provider;
    }
}
