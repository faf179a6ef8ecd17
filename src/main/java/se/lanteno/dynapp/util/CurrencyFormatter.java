package se.lanteno.dynapp.util;

import java.text.NumberFormat;
import java.util.Currency;

public class CurrencyFormatter {

	/**
	 * The amount as money in the default locale, for an ISO 4217 code such as "EUR" (e.g.
	 * "€12.50" in English). Any other currency text is put before the amount: "kr 12.50".
	 */
	public static String formatCurrency(String currency, double amount) {
		Currency instance;
		try {
			instance = Currency.getInstance(currency);
		} catch (IllegalArgumentException e) {
			return currency + " " + NumberFormatter.format2(amount);
		}
		NumberFormat format = NumberFormat.getCurrencyInstance();
		format.setCurrency(instance);
		return format.format(amount);
	}
}
