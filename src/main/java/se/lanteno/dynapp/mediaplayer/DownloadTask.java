/*
 * Runs request sources off the main thread, writes each 200 response body to a file named by the
 * source's backend id, and then broadcasts the caller's intent locally. The intent carries a
 * boolean "success" extra that starts true. A non-200 status, an IO error or a null pointer sets
 * it to false, so one failed source marks the whole batch as failed while the later sources still
 * run. Each request goes through the request processor of a freshly loaded config.
 */
package se.lanteno.dynapp.mediaplayer;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

import se.lanteno.dynapp.DynappConfig;
import se.lanteno.dynapp.IoUtils;

public class DownloadTask extends AsyncTask<RequestSource, Void, Intent> {
	private static final String TAG = DownloadTask.class.getSimpleName();

	protected final Context context;
	private final DefaultHttpClient client = new DefaultHttpClient();

	private Intent resultIntent;

	public DownloadTask(final Intent destIntent, final Context context) {
		resultIntent = destIntent;
		this.context = context;
	}

	@Override
	protected Intent doInBackground(final RequestSource... sources) {
		// Set before the loop, so an empty source list still reports success.
		resultIntent.putExtra("success", true);
		for (final RequestSource source : sources) {
			try {
				final String key = source.getBackendId();
				final HttpRequestBase get = source.createRequest();

				final DynappConfig config = DynappConfig.load(context);
				final HttpResponse response = config.createRequestProcessor().execute(client, get);

				final StatusLine statusLine = response.getStatusLine();
				final int statusCode = statusLine.getStatusCode();
				if (statusCode == 200) {
					FileOutputStream outputStream = null;
					InputStream inputStream = null;
					try {
						inputStream = response.getEntity().getContent();
						// The backend id is the output path; the service passes a cache file path
						// here.
						outputStream = new FileOutputStream(key);

						IoUtils.copy(inputStream, outputStream);
					} catch (final IOException e) {
						Log.e(TAG, "Could not create temporary file.");
						resultIntent.putExtra("success", false);
					} finally {
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (final IOException e) {
								Log.e(TAG, "Could not close response stream.");
							}
						}
						if (outputStream != null) {
							try {
								outputStream.close();
							} catch (final IOException e) {
								Log.e(TAG, "Could not close stream.");
								resultIntent.putExtra("success", false);
							}
						}
					}
				} else {
					resultIntent.putExtra("success", false);
					Log.w(TAG, response.getStatusLine().getReasonPhrase());
					if (response.getEntity() != null) {
						// Consuming the body of a failed response frees the connection for this
						// task's client to use on its next request.
						response.getEntity().consumeContent();
					}
				}
			  /*
			   * Potential problem areas:
			   * 1. IOException, expected behaviour when url cant be reached,
			   * 2. NullPointerException, usually a problem with authentication
			   */
			} catch (final IOException e) {
				resultIntent.putExtra("success", false);
				Log.w(TAG, "Could not load file.");
			} catch (final NullPointerException e) {
				resultIntent.putExtra("success", false);
				Log.w(TAG, "Most probably problem with authorization, "
					+ "DefaultHttpClient should not throw NullPointerExceptions.", e);
			} 
		}
		return resultIntent;
	}
	
	@Override
	protected void onPostExecute(final Intent success) {
		// Any receiver registered locally for the intent's action gets this, such as the service's
		// temp file receiver.
		if (resultIntent != null) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
		}
	}
}
