package se.lanteno.dynapp.util;

import java.util.Locale;

public class FormatUtils {

	/**
	 * Sizes in steps of 1024 with one decimal, e.g. 512 gives "512 B" and 1536 gives "1.5 kB".
	 * A negative size (unknown length) is shown as it is, in bytes.
	 */
	public static String formatFileSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		String[] units = {"kB", "MB", "GB", "TB", "PB", "EB"};
		double size = bytes / 1024.0;
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(Locale.getDefault(), "%.1f %s", size, units[unit]);
	}

	/**
	 * The text with its first character in upper case, e.g. "français" gives "Français". Null and
	 * empty text are returned as they are.
	 */
	public static String capitalize(String text) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
	}
}
