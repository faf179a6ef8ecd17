/*
 * Holds one process-wide ComponentRegistry, created on the first synchronized call. If the assets
 * configuration names a component provider class, that class is loaded by name and its first
 * public constructor is invoked with no arguments; otherwise the default registry is built. Any
 * failure is rethrown unchecked and the field stays null, so the next call tries again.
 */
package se.lanteno.dynapp.component;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Constructor;

import se.lanteno.dynapp.DynappConfig;

public class ComponentRegistryProvider {

    private static ComponentRegistry registry = null;

    private static ComponentRegistry createRegistry(final Context context) {
        try {
            DynappConfig dynappConfig = DynappConfig.loadFromAssets(context);

            if (!TextUtils.isEmpty(dynappConfig.getComponentProvider())) {
                Class componentProviderClass = Class.forName(dynappConfig.getComponentProvider());

                Constructor<ComponentRegistry> constructor = componentProviderClass.getConstructors()[0];
                return (ComponentRegistry) constructor.newInstance();
            }
        } catch (Exception e) {
            // Covers config loading, class lookup and construction alike; the static field is left
            // unset.
            throw new RuntimeException(e);
        }

        return new ComponentRegistry();
    }

    public static synchronized ComponentRegistry getRegistry(final Context context) {
        if (registry == null) {
            registry = createRegistry(context);
        }

        return registry;
    }
}
