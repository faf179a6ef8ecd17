/*
 * Holds the parsed backend configuration for the app and starts backend requests with it. The
 * lazily created single instance reads root.json and follows its "backends" entry to the backend
 * map. BackendRequests then fills data object URLs and adds default backends, and a locale change
 * re-runs this load. Requests look up a backend by name in that map, wrap it in RequestSettings
 * with the request content, and run a ResultTask under a TimeoutController.
 */
package se.lanteno.dynapp.backend;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.LocaleListener;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonNode;
import se.lanteno.dynapp.util.JsonUtils;
import se.lanteno.dynapp.view.auth.RequestSettings;

public class BackendRegistry implements LocaleListener {

	private static final String TAG = "a";
	private static BackendRegistry instance;

	/**
	 * Random per instance; the same id is used to register with ResourceLoader and to read
	 * verified files.
	 */
	private final String instanceId = UUID.randomUUID().toString();
	private final Context appContext;
	// Cached backend configuration.
	private JSONObject config;

	protected BackendRegistry(Context context) {
		appContext = context.getApplicationContext();
		ResourceLoader.recordSyncFile(appContext, this, instanceId);

		loadConfiguration();
	}

	public static BackendRegistry getInstance(Context context) {
		if (instance == null) {
			instance = new BackendRegistry(context);
		}

		return instance;
	}

	private ContentNode parseContent(String content) {
		try {
			return content != null ? new JsonNode(content) : null;
		} catch (JSONException e) {
			return null;
		}
	}

	private void loadConfiguration() {
		final ResourceLoader am = new ResourceLoader(appContext, instanceId);
		JSONObject rootConfig = null;
		// Cleared first so a failed reload leaves no old configuration. If root.json cannot be
		// read the method returns before defaults are added and config stays null, which makes
		// requests refuse to run.
		config = null;
		try {
			rootConfig = new JSONObject(am.readVerifiedString("root.json"));
		} catch (JSONException | IOException e) {
			Log.e(TAG, "Could not access root configuration", e);
			return;
		}

		try {
			config = new JSONObject(am.readVerifiedString(rootConfig.getString("backends")));
		} catch (JSONException jsonEx) {
			Log.d(TAG, "No backends configuration in root.json.");
		} catch (IOException ex) {
			Log.e(TAG, "Could not load specified backends configuration.", ex);
		}

		// A missing "backends" key or unreadable file leaves config null, and it is still passed
		// on to BackendRequests.
		if (config == null) {
			Log.d(TAG, "Adding default dynappdataobjects backend");
		}

		config = BackendRequests.fillDataObjectUrls(appContext, config);
		config = BackendRequests.addDefaultBackends(appContext, config);
	}

	@Override
	public void onLocaleChanged(String newLocale) {
		loadConfiguration();
	}

	public RequestSettings buildBackend (String name, ContentNode content) {
		RequestSettings backend = null;
		if (config == null) {
			Log.e(TAG, "No backends present.");
			return null;
		}
		try {
			backend = new RequestSettings(config.getString(name), content);
		} catch (JSONException e) {
			Log.e(TAG, "Could not build backend", e);
		}
		return backend;
	}

	protected void startRequest(Context context, RequestSettings requestSettings,
								JSONObject parameters, String tag,
								String requestBody, ScreenMode screenMode) {

		final ResultTask task = new ResultTask(context, requestSettings, parameters, tag, requestBody, screenMode);
		final TimeoutController timeoutController = new TimeoutController(task);
		// The timeout is armed before the task starts.
		timeoutController.cancelAfter(requestSettings.getTimeout());
		task.execute(new Void[0]);
	}

	public void sendBackendRequest(Context context, JSONObject parameters, String value, ScreenMode screenMode) {

		if (this.config == null) {
			Log.e(TAG, "No backends present.");
			return;
		}

		if (parameters == null) {
			Log.e(TAG, "No configuration for backend request");
			return;
		}

		try {
			JSONObject object = null;
			String postData = null;
			// With "sendall" the value is posted as compact JSON when it parses, otherwise
			// unchanged, and the RequestSettings content becomes an empty object. Without it the
			// value must be a JSON object (null counts as empty) whose fields are resolved through
			// "bindings", and invalid JSON aborts the request.
			if (parameters.optBoolean("sendall", false)) {
				try {
					JSONObject json = JsonUtils.parseJSONObject(value);
					postData = json != null ? json.toString() : null;
				} catch (JSONException e) {
					Log.d(TAG, "Content is not a valid JSONObject, sending content as is.");
				}

				// if the content isn't valid json, just send it unparsed
				if (postData == null) {
					postData = value;
				}
			} else {
				try {
					object = value != null ? new JSONObject(value) : new JSONObject();
					JSONObject resolved = BindingRegistry.resolveFields(context, object,
							parameters.optJSONArray("bindings"));
					postData = resolved != null ? resolved.toString() : null;
				} catch (JSONException e) {
					Log.e(TAG, "Content is not a valid JSONObject", e);
					return;
				}
			}

			if (object == null) {
				object = new JSONObject("{}");
			}

			// The "path" tag is resolved against the value as content, or with no content if the
			// value is not JSON.
			String tag = BindingResolver.resolveTextFromString(context, parameters.optString("path"), parseContent(value));
			// An unknown backend name throws JSONException on the next line and is logged, so no
			// request starts.
			String backendName = parameters.optString("backend", "default");
			String backend = config.getString(backendName);

			RequestSettings requestSettings = new RequestSettings(backend, new JsonNode(object));
			startRequest(context, requestSettings, parameters, tag, postData, screenMode);
		} catch (JSONException e) {
			Log.e(TAG, "Could not find backend configuration");
		}
	}
}
