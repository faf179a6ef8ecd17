/*
 * Holds a compiled regular expression taken from a config's pattern entry, plus a copy of the rest
 * of the config. matches tests the whole text against the expression.
 */
package se.lanteno.dynapp.binder;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PatternFilter {

	private final Pattern pattern;
	private JSONObject config;

	public PatternFilter(JSONObject config) throws JSONException {
		// A missing pattern entry throws JSONException and an invalid expression throws
		// PatternSyntaxException, so no filter is built in either case.
		pattern = Pattern.compile(config.getString("pattern"));
		// Copying through the JSON text means that removing pattern does not alter the caller's
		// object.
		this.config = new JSONObject(config.toString());
		this.config.remove("pattern");
	}

	public JSONObject getConfig() {
		return config;
	}

	public boolean matches(String text) {
		return pattern.matcher(text).matches();
	}

}
