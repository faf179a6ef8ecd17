package se.lanteno.dynapp.backend;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import se.lanteno.dynapp.HttpRequestExecutor;
import se.lanteno.dynapp.sync.SyncService;
import se.lanteno.dynapp.view.auth.RequestSettings;
import se.lanteno.dynapp.view.auth.ResultFormat;

/**
 * One BackendService request. The result is broadcast locally to the request's tag, with the
 * status code and the body as bytes (RAW) or as a string, or with an error message when no
 * response came (including a timeout).
 */
public abstract class BackendRequestTask extends AsyncTask<String, Void, Intent> {

	private static final String TAG = BackendRequestTask.class.getSimpleName();

	protected final Context context;
	private final HttpRequestExecutor executor;
	protected final RequestSettings settings;
	protected final String path;
	private final String action;
	private final ResultFormat format;

	public BackendRequestTask(Context context, HttpRequestExecutor executor, RequestSettings settings, String path,
			String action, ResultFormat format) {
		this.context = context.getApplicationContext();
		this.executor = executor;
		this.settings = settings;
		this.path = path;
		this.action = action;
		this.format = format;
	}

	protected abstract HttpRequestBase createRequest(String url, String payload);

	@Override
	protected Intent doInBackground(String... params) {
		if (settings == null) {
			return createError("No such backend");
		}
		String payload = params.length > 0 ? params[0] : null;
		HttpRequestBase request = createRequest(settings.resolveUrl(context, path), payload);
		SyncService.addDynappHeaders(request);
		settings.applyToRequest(context, request);
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = executor.execute(client, request);
			int statusCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			byte[] body = entity != null ? EntityUtils.toByteArray(entity) : new byte[0];
			onResponse(response, statusCode, body);
			return createResult(statusCode, body);
		} catch (IOException e) {
			Log.e(TAG, "Request failed: " + request.getURI(), e);
			return createError(e.getMessage() != null ? e.getMessage() : e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Called in the background with every response before it is delivered.
	 */
	protected void onResponse(HttpResponse response, int statusCode, byte[] body) {
	}

	protected Intent createResult(int statusCode, byte[] body) {
		Intent intent = new Intent(action);
		intent.putExtra("se.lanteno.dynapp-status_code", statusCode);
		if (format == ResultFormat.RAW) {
			intent.putExtra("se.lanteno.dynapp-result", body);
		} else {
			intent.putExtra("se.lanteno.dynapp-result", new String(body, StandardCharsets.UTF_8));
		}
		return intent;
	}

	protected Intent createError(String message) {
		Intent intent = new Intent(action);
		intent.putExtra("se.lanteno.dynapp-error", message);
		return intent;
	}

	@Override
	protected void onPostExecute(Intent result) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(result);
	}

	@Override
	protected void onCancelled() {
		LocalBroadcastManager.getInstance(context).sendBroadcast(createError("Timeout"));
	}
}
