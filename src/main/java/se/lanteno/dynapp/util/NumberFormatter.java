package se.lanteno.dynapp.util;

import java.text.NumberFormat;

public class NumberFormatter {

	/**
	 * The number with exactly two decimals in the default locale, e.g. 1234.5 gives "1,234.50"
	 * in English.
	 */
	public static String format2(double number) {
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMinimumFractionDigits(2);
		format.setMaximumFractionDigits(2);
		return format.format(number);
	}
}
