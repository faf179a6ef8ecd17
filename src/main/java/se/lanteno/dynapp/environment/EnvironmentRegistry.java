/*
 * Shared, lazily created source that routes each key to the source registered for it, so callers
 * query one object; getKeys merges the keys of the registered sources.
 */
package se.lanteno.dynapp.environment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EnvironmentRegistry implements EnvironmentValueSource {

    /**
     * Singleton
     */
    private EnvironmentRegistry() {
        providers = new HashMap<>();
    }
    private static EnvironmentRegistry instance;
    public static EnvironmentRegistry getInstance() {
        if (instance == null) {
            synchronized (EnvironmentRegistry.class) {
                if (instance == null) instance = new EnvironmentRegistry();
            }
        }
        return instance;
    }

    private final Map<String, EnvironmentValueSource> providers;

    @Override
    public Set<String> getKeys() {
        Set<String> keys = new HashSet<>();
        for (EnvironmentValueSource source : providers.values()) {
            keys.addAll(source.getKeys());
        }
        return keys;
    }

    public void register(EnvironmentValueSource source) {
        for (String key : source.getKeys()) {
            // A later source reporting the same key takes it over; keys are read once here, so
            // keys a source adds afterwards are not routed.
            providers.put(key, source);
        }
    }

    @Override
    public String getValue(String key) {
        final EnvironmentValueSource source = providers.get(key);
        // Keys no source claimed give null.
        return source != null ? source.getValue(key) : null;
    }

}
