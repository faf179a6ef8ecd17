/*
 * Builds an HTTP Basic authorization header value from the source's username and password entries.
 * Each entry is first resolved against the content node. The keys reported for tracking are the
 * fixed names username and password.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.util.Base64;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.CollectionUtils;

public class BasicAuthBinder implements SourceResolver {
	@Override
	public Set<String> resolveKeys(BindingResolver caller, JSONObject source, ContentNode content, String path) {
		return CollectionUtils.setOf(new String[]{"username", "password"});
	}

	@Override
	public Object resolve(Context context, BindingResolver caller, JSONObject source, ContentNode content, String path) {
		String username = BindingResolver.resolveTextFromString(context, source.optString("username", null), content);
		String password = BindingResolver.resolveTextFromString(context, source.optString("password", null), content);
		// A missing or unresolved field becomes empty text, so a username u with no password
		// encodes as u followed by a colon.
		username = username == null ? "" : username;
		password = password == null ? "" : password;
		String credentials = username + ":" + password;
		// NO_WRAP keeps the encoded credentials on one line, as a single header value requires.
		return "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
	}

	@Override
	public String type() {
		return "basicauth";
	}
}
