/*
 * Holds how one HTTP request is made, parsed from either a plain URL or a JSON configuration, and
 * applies it to an HttpURLConnection or an Apache HttpRequestBase. Both apply methods add headers
 * in the same order. First come the data-object authorisation and installation headers, then a
 * stored Basic auth header for the realm when the request handles auth, then the configured
 * headers with their values resolved against the content node. The class also resolves the URL
 * text and picks the response action for a status code.
 */
package se.lanteno.dynapp.view.auth;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DynappConfig;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;

public class RequestSettings {
	private static final String LOG_TAG = "a";
	private String url;
	private RequestType type;
	private JSONObject headers;
	private String realm = "";
	private boolean handlesAuth = false;
	private int timeout;
	private JSONArray responseActions;

	private ContentNode contentSource;

	public RequestSettings(String urlOrConfig, ContentNode contentSource) {
		this.contentSource = contentSource;
		// Text that is not a JSON object, or an object without "url", is taken whole as the URL
		// with the default type. The later fields then keep their defaults, because getString
		// throws before they are read.
		try {
			JSONObject json = new JSONObject(urlOrConfig);
			url = json.getString("url");

			if ("dynappdataobject".equals(json.optString("type"))) {
				type = RequestType.DYNAPP_DATA_OBJECT;
			} else {
				type = RequestType.DEFAULT;
			}
			headers = json.optJSONObject("headers");
			// A missing "realm" gives an empty string and a missing "timeout" gives 0.
			realm = json.optString("realm");
			handlesAuth = json.optBoolean("handlesauth", false);
			timeout = json.optInt("timeout", 0);
			responseActions = json.optJSONArray("responseaction");
		} catch (JSONException e) {
			url = urlOrConfig;
			type = RequestType.DEFAULT;
		}
	}

    /**
     * Returns the first entry whose inclusive range holds the status, or null if none does. A
     * missing max equals min, so {"minstatuscode":401} matches only 401 and
     * {"minstatuscode":400,"maxstatuscode":499} matches 404. An entry with neither key matches
     * only 0.
     */
    public JSONObject findResponseAction(int forStatus) throws JSONException {
        JSONObject action = null;
        if (responseActions == null) {
            return null;
        }
        for (int i = 0; i < responseActions.length(); i++) {
            JSONObject current = responseActions.getJSONObject(i);
            int min = current.optInt("minstatuscode", 0);
            int max = current.optInt("maxstatuscode", min);
            if (forStatus >= min && forStatus <= max) {
                action = current;
                break;
            }
        }
        return action;
    }

	public boolean getHandlesAuth() {
		return handlesAuth;
	}

	public String getRealm() {
		return realm;
	}

	public int getTimeout() {
		return timeout;
	}


	public String resolveUrl(Context context, String appendUrl) {
		// Bindings in the URL are resolved without a content node, then appendUrl is added
		// unchanged.
		return BindingResolver.resolveTextFromString(context, url, null) + appendUrl;
	}

	public void applyToConnection(Context context, HttpURLConnection connection) {
		if (RequestType.DYNAPP_DATA_OBJECT == type) {
			try {
				// If DynappConfig fails to load, both headers are skipped and the failure is only
				// logged.
				DynappConfig config = DynappConfig.load(context);
				Header preemptiveAuthHeader = config.getPreemptiveAuthHeader();
				connection.addRequestProperty(preemptiveAuthHeader.getName(), preemptiveAuthHeader.getValue());
				Header installationHeader = config.getInstallationHeader();
				connection.addRequestProperty(installationHeader.getName(), installationHeader.getValue());
			} catch (IOException e) {
				Log.e(LOG_TAG, "Failed to add proxy authorization", e);
			}
		}
		// The auth header is added only when the configuration sets "handlesauth" and the store
		// finds a credential for the realm, either in memory or in storage.
		if (getHandlesAuth() && CredentialStore.getInstance(context).hasCredential(getRealm())) {
			Header authHeader = CredentialStore.getInstance(context).getAuthHeader(getRealm());
			connection.addRequestProperty(authHeader.getName(), authHeader.getValue());
		}
		if (headers != null) {
			Iterator<String> keys = headers.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					String headerValue = BindingResolver.resolveTextFromString(
							context,
							headers.getString(key),
							contentSource
					);
					// addRequestProperty adds rather than replaces, so a configured header with
					// the same name as an earlier one is sent alongside it.
					connection.addRequestProperty(key, headerValue);
				} catch (JSONException e) {
					// A failing header is logged and the loop goes on with the next key.
					Log.e(LOG_TAG, "Failed to add header", e);
				}
			}
		}
	}

	/**
	 * Takes the same steps as applyToConnection, using addHeader on the Apache request.
	 */
	public void applyToRequest(Context context, HttpRequestBase request) {
		if (RequestType.DYNAPP_DATA_OBJECT == type) {
			try {
				DynappConfig config = DynappConfig.load(context);
				request.addHeader(config.getPreemptiveAuthHeader());
				request.addHeader(config.getInstallationHeader());
			} catch (IOException e) {
				Log.e(LOG_TAG, "Failed to add proxy authorization", e);
			}
		}
		if (getHandlesAuth() && CredentialStore.getInstance(context).hasCredential(getRealm())) {
			request.addHeader(CredentialStore.getInstance(context).getAuthHeader(getRealm()));
		}
		if (headers != null) {
			Iterator<String> keys = headers.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					String headerValue = BindingResolver.resolveTextFromString(
							context,
							headers.getString(key),
							contentSource
					);
					request.addHeader(new BasicHeader(key, headerValue));
				} catch (JSONException e) {
					Log.e(LOG_TAG, "Failed to add header", e);
				}
			}
		}
	}

	private enum RequestType {
		DEFAULT,
		DYNAPP_DATA_OBJECT
	}
}
