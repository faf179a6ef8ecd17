/*
 * Service entry that turns start intents into background HTTP tasks. The intent action selects a
 * cached GET task, a POST task, or a reload of backend configuration. Body, tag, return format and
 * cache settings come from extras. Tasks run on the shared AsyncTask thread pool with the intent
 * body as their argument, under a timeout taken from the intent's backend settings.
 */
package se.lanteno.dynapp.backend;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DefaultRequestProcessor;
import se.lanteno.dynapp.DynappConfig;
import se.lanteno.dynapp.HttpRequestExecutor;
import se.lanteno.dynapp.view.auth.RequestSettings;
import se.lanteno.dynapp.view.auth.ResultFormat;

public class BackendService extends BackendService2 {

	private static final String TAG2 = BackendService.class.getSimpleName();

	@Override
	protected String getConfigName() {
		return TAG2;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		String content = intent.getStringExtra("se.lanteno.dynapp-body");
		String func = intent.getStringExtra("se.lanteno.dynapp-tag");
		ResultFormat returnType = (ResultFormat) intent.getSerializableExtra("returnType");
		// A corrupt cache config is logged and the GET task receives null.
		String cacheConfigString = (String) intent.getStringExtra("se.lanteno.dynapp-cacheConfig");
		JSONObject cacheConfig = null;
		if (cacheConfigString != null) {
			try {
				cacheConfig = new JSONObject(cacheConfigString);
			} catch (JSONException e) {
				Log.e(TAG2, "Cache config got corrupted", e);
			}
		}
		// Defaults to a string result.
		if (returnType == null) {
			returnType = ResultFormat.STRING;
		}

		HttpRequestExecutor requestExecutor;
		try {
			// If the app config cannot be read, the default request processor is used.
			requestExecutor = DynappConfig.load(this).createRequestProcessor();
		} catch (IOException e) {
			Log.e(TAG2, "Could not read config, using default request processor", e);
			requestExecutor = new DefaultRequestProcessor();
		}

		final AsyncTask<String,?,?> task;
		if ("se.lanteno.dynapp-get".equals(action)) {
			task = new GetBackendTask(this, requestExecutor, getBackendFor(intent), getPath(intent), func, returnType, cacheConfig);
		} else if ("se.lanteno.dynapp-post".equals(action)) {
			task = new HttpBackend(this, requestExecutor, getBackendFor(intent), getPath(intent), func, returnType);
		} else if ("se.lanteno.dynapp-reload-configuration".equals(action)) {
			loadBackends();
			task = null;
		} else {
			task = null;
		}

		// Without backend settings the task runs with no timeout; unknown actions start nothing,
		// and the service is not restarted after being killed.
		if (task != null) {
			RequestSettings settings = getBackendFor(intent);
			if (settings != null) {
				TimeoutController tc = new TimeoutController(task);
				tc.cancelAfter(settings.getTimeout());
			}
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, content);
		}
		return START_NOT_STICKY;
	}
}
