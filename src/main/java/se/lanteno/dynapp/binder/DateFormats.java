package se.lanteno.dynapp.binder;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Caches one format per pattern string for the default locale and for English. Cached instances
 * are shared, so callers must not change them, for example by calling setTimeZone.
 */
public class DateFormats {
	private static final Map<String, Format> formatCache = new HashMap<>();
	private static final Map<String, Format> englishFormatCache = new HashMap<>();

	/**
	 * Gets a format for the default locale (see
	 * {@link Locale#getDefault() Locale.getDefault()}) from a cache of formats
	 * or create and cache a new format and return it.
	 * @param format
	 * @return a DateFormat instance created from the given format string for
	 * the default locale.
	 */
	public static DateFormat getFormat(String format) {
		return getFormat(format, Locale.getDefault());
	}

	/**
	 * Gets a format for the given {@code locale} from a cache of formats or
	 * creates a new format and returns it. Formats are only cached for the
	 * default locale and {@link Locale#ENGLISH}.
	 * @param format
	 * @param locale
	 * @return a DateFormat instance created from the given format string for
	 * the given {@code locale}.
	 */
	public static DateFormat getFormat(String format, Locale locale) {
		// Null is rejected with IllegalArgumentException, which callers such as TimeSinceSource
		// catch.
		if (format == null) {
			throw new IllegalArgumentException("Cannot format with null");
		}
		Format dateFormat = null;
		// Locales are compared by identity. An equal but distinct Locale object skips both caches
		// and gets a new, uncached format on every call.
		if (locale == Locale.getDefault()) {
			dateFormat = formatCache.get(format);
		} else if (locale == Locale.ENGLISH) {
			dateFormat = englishFormatCache.get(format);
		}
		if (dateFormat != null && dateFormat instanceof DateFormat) {
			return (DateFormat) dateFormat;
		}
		// When the default locale is English, the default cache is used first.
		dateFormat = new SimpleDateFormat(format, locale);
		if (locale == Locale.getDefault()) {
			formatCache.put(format, dateFormat);
		} else if (locale == Locale.ENGLISH) {
			englishFormatCache.put(format, dateFormat);
		}
		return (DateFormat) dateFormat;
	}
}
