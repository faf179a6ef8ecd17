package se.lanteno.dynapp.component.location;

public enum LocationCommandType {
	START, STOP, UNKNOWN;

	public static LocationCommandType parse(String string) {
		if (string == null) {
			return UNKNOWN;
		}
		try {
			// Matching ignores case. Any name that is not a constant maps to UNKNOWN.
			return valueOf(string.toUpperCase());
		} catch (IllegalArgumentException e) {
			return UNKNOWN;
		}
	}
}
