package se.lanteno.dynapp.backend;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DynappConfig;
import se.lanteno.dynapp.view.auth.ResultFormat;

/**
 * Starts requests on BackendService and builds the request parts shared by the backend tasks.
 * The result is broadcast locally to the given action, where a BackendReceiver or
 * BackendResultReceiver registered for it picks it up.
 * <p>
 * Intent extras: "se.lanteno.dynapp-path" (path appended to the backend url),
 * "se.lanteno.dynapp-backend" (backend name in the backends config), "se.lanteno.dynapp-tag" (the
 * result action), "returnType" (ResultFormat), and optionally "se.lanteno.dynapp-body" and
 * "se.lanteno.dynapp-cacheConfig" (JSON strings).
 */
public final class BackendRequests {

	private static final String TAG = BackendRequests.class.getSimpleName();

	/** Name of the backend that serves data objects. */
	private static final String DATA_OBJECTS_BACKEND = "dataobjects";

	private BackendRequests() {
	}

	private static Intent createIntent(Context context, String intentAction, String path, String action,
			String backend, ResultFormat format) {
		Intent intent = new Intent(context, BackendService.class);
		intent.setAction(intentAction);
		intent.putExtra("se.lanteno.dynapp-path", path);
		intent.putExtra("se.lanteno.dynapp-backend", backend);
		intent.putExtra("se.lanteno.dynapp-tag", action);
		intent.putExtra("returnType", format);
		return intent;
	}

	/**
	 * GETs path on the named backend; the result goes to action.
	 */
	public static void get(Context context, String path, String action, String backend, ResultFormat format) {
		getWithParams(context, path, action, backend, format, null);
	}

	/**
	 * GETs path on the named backend, cached by cacheConfig (may be null); the result goes to
	 * action.
	 */
	public static void getWithParams(Context context, String path, String action, String backend,
			ResultFormat format, JSONObject cacheConfig) {
		Intent intent = createIntent(context, "se.lanteno.dynapp-get", path, action, backend, format);
		if (cacheConfig != null) {
			intent.putExtra("se.lanteno.dynapp-cacheConfig", cacheConfig.toString());
		}
		context.startService(intent);
	}

	/**
	 * POSTs body as JSON to path on the named backend; the result goes to action.
	 */
	public static void post(Context context, String path, JSONObject body, String action, String backend,
			ResultFormat format) {
		Intent intent = createIntent(context, "se.lanteno.dynapp-post", path, action, backend, format);
		if (body != null) {
			intent.putExtra("se.lanteno.dynapp-body", body.toString());
		}
		context.startService(intent);
	}

	/**
	 * A POST of payload as a JSON body. A null payload sends no body.
	 */
	public static HttpPost createPost(String url, String payload) {
		HttpPost post = new HttpPost(url);
		if (payload != null) {
			try {
				post.setEntity(new StringEntity(payload, "UTF-8"));
				post.setHeader(new BasicHeader("Content-Type", "application/json"));
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Could not send payload", e);
			}
		}
		return post;
	}

	/**
	 * Appends each value of params to path as a URL-encoded query parameter.
	 */
	public static String appendQueryParams(String path, JSONObject params) {
		if (params == null || params.length() == 0) {
			return path;
		}
		StringBuilder url = new StringBuilder(path);
		char separator = path.indexOf('?') < 0 ? '?' : '&';
		for (Iterator<String> keys = params.keys(); keys.hasNext();) {
			String key = keys.next();
			url.append(separator).append(Uri.encode(key)).append('=').append(Uri.encode(params.optString(key)));
			separator = '&';
		}
		return url.toString();
	}

	/**
	 * Gives each backend of type "dynappdataobject" without a url the app's data-object url.
	 * A null config gives null.
	 */
	public static JSONObject fillDataObjectUrls(Context context, JSONObject config) {
		if (config == null) {
			return null;
		}
		String dataObjectUrl = null;
		for (Iterator<String> keys = config.keys(); keys.hasNext();) {
			JSONObject backend = config.optJSONObject(keys.next());
			if (backend == null || !"dynappdataobject".equals(backend.optString("type")) || backend.has("url")) {
				continue;
			}
			try {
				if (dataObjectUrl == null) {
					dataObjectUrl = DynappConfig.load(context).getDataObjectUrl("");
				}
				backend.put("url", dataObjectUrl);
			} catch (IOException | JSONException e) {
				Log.e(TAG, "Could not set data object url", e);
			}
		}
		return config;
	}

	/**
	 * Adds the "dataobjects" backend unless the config names its own. A null config gives a config
	 * with only the default backends.
	 */
	public static JSONObject addDefaultBackends(Context context, JSONObject config) {
		if (config == null) {
			config = new JSONObject();
		}
		if (!config.has(DATA_OBJECTS_BACKEND)) {
			try {
				JSONObject dataObjects = new JSONObject();
				dataObjects.put("url", DynappConfig.load(context).getDataObjectUrl(""));
				dataObjects.put("type", "dynappdataobject");
				config.put(DATA_OBJECTS_BACKEND, dataObjects);
			} catch (IOException | JSONException e) {
				Log.e(TAG, "Could not add the data object backend", e);
			}
		}
		return config;
	}
}
