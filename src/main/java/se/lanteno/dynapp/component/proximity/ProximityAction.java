package se.lanteno.dynapp.component.proximity;

public enum ProximityAction {
    LISTEN, STOP, UNKNOWN;

    /**
     * Matching ignores case. Null or unrecognized text gives UNKNOWN instead of throwing.
     */
    public static ProximityAction fromString(String action) {
        if (action == null) {
            return UNKNOWN;
        }

        try {
            return ProximityAction.valueOf(action.toUpperCase());
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
