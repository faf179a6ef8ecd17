/*
 * Maps a command name case-insensitively; null or any unmatched name yields UNKNOWN instead of
 * throwing.
 */
package se.lanteno.dynapp.component.geocoder;

public enum CommandType {
	LOOKUP, UNKNOWN;

	public static CommandType parse(String string) {
		if (string == null) {
			return UNKNOWN;
		}
		try {
			return valueOf(string.toUpperCase());
		} catch (IllegalArgumentException e) {
			return UNKNOWN;
		}
	}
}
