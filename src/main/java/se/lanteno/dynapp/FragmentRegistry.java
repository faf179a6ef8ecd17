package se.lanteno.dynapp;

import java.util.HashMap;
import java.util.UUID;

/**
 * Passes Action objects between components by a string key instead of by reference. The singleton
 * is created eagerly when the class loads, and all access goes through the static methods.
 */
public class FragmentRegistry {
    private final HashMap<String, Action> entries = new HashMap<>();
    private static final FragmentRegistry instance = new FragmentRegistry();

    /**
     * Get action from registry by identifier and remove it
     */
    public static Action take(String actionId) {
        Action action = instance.entries.get(actionId);
        instance.entries.remove(actionId);
        return action;
    }
    /**
     * Store action in registry and returns identifier
     */
    public static String store(Action action) {
        // A random UUID string makes it practically impossible for two stores to share a key and
        // overwrite each other. An entry stays held until take is called with its identifier.
        String actionId = UUID.randomUUID().toString();
        instance.entries.put(actionId, action);
        return actionId;
    }
}
