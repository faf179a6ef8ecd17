package se.lanteno.dynapp.backend;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.view.auth.RequestSettings;

/**
 * Base of the backend services: holds the backends of root.json "backends" (with the default
 * backends added) and reads the backend and path of a request intent.
 */
public abstract class BackendService2 extends Service {

	private static final String TAG = BackendService2.class.getSimpleName();

	private JSONObject backends;

	/**
	 * Name of the sync group the backend configuration is read under.
	 */
	protected abstract String getConfigName();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		loadBackends();
	}

	/**
	 * (Re)reads the backend configuration. Without a readable backends file only the default
	 * backends exist.
	 */
	protected void loadBackends() {
		ResourceLoader loader = new ResourceLoader(this, getConfigName());
		JSONObject config = null;
		try {
			JSONObject root = new JSONObject(loader.readVerifiedString("root.json"));
			String backendsFile = root.optString("backends", null);
			if (backendsFile != null) {
				config = new JSONObject(loader.readVerifiedString(backendsFile));
			}
		} catch (JSONException | IOException e) {
			Log.e(TAG, "Could not load backends configuration", e);
		}
		config = BackendRequests.fillDataObjectUrls(this, config);
		backends = BackendRequests.addDefaultBackends(this, config);
	}

	/**
	 * The backend named by the intent's "se.lanteno.dynapp-backend" ("default" when absent), or
	 * null when there is no such backend.
	 */
	protected RequestSettings getBackendFor(Intent intent) {
		String name = intent.getStringExtra("se.lanteno.dynapp-backend");
		if (name == null) {
			name = "default";
		}
		String backend = backends != null ? backends.optString(name, null) : null;
		if (backend == null) {
			Log.e(TAG, "No backend named " + name);
			return null;
		}
		return new RequestSettings(backend, null);
	}

	protected String getPath(Intent intent) {
		String path = intent.getStringExtra("se.lanteno.dynapp-path");
		return path != null ? path : "";
	}
}
