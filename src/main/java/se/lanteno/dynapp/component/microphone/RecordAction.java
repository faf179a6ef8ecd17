/*
 * Maps a request's action text to START or STOP ignoring case, and falls back to UNKNOWN for null
 * or unrecognized text.
 */
package se.lanteno.dynapp.component.microphone;

public enum RecordAction {
    START, STOP, UNKNOWN;

    public static RecordAction fromString(String action) {
        if (action == null) {
            return UNKNOWN;
        }

        try {
            return RecordAction.valueOf(action.toUpperCase());
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
