/*
 * Uploads a recorded file and its metadata in three HTTP steps on a new thread: a PUT of the file
 * into a timestamp-named folder under the resolved URL, a GET of that folder's JSON, then a PUT of
 * the JSON back with sender, duration and date added. Each helper opens an HttpURLConnection,
 * applies the RequestSettings and wraps the reply in HttpResponse2, which reads the status and
 * body before the connection is disconnected. A failed step logs the error body and stops the
 * sequence. Once the try block is entered, the local file is deleted whatever the outcome.
 */
package se.lanteno.dynapp.extras;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.binder.DateFormats;
import se.lanteno.dynapp.view.auth.RequestSettings;

public class MediaUploader {
	private static final String TAG = "e";

	/**
	 * The HttpResponse2 must be built before disconnect(), because it reads the status and the
	 * body from the live connection.
	 */
	private static HttpResponse2 httpGet(String url,
							   Context context,
							   RequestSettings requestSettings) throws IOException
	{
		URL u = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) u.openConnection();
		connection.setRequestMethod("GET");

		requestSettings.applyToConnection(context, connection);

		HttpResponse2   outr = new HttpResponse2(connection);
		connection.disconnect();
		return outr;
	}

	private static HttpResponse2 httpPutFile(String url,
								   Context context,
								   File file,
								   RequestSettings requestSettings,
								   String contentType) throws IOException
	{
		URL u = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) u.openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("PUT");

		requestSettings.applyToConnection(context, connection);
		connection.addRequestProperty("Content-Type", contentType);
		connection.addRequestProperty("Accept", "text/plain");
		// getOutputStream() connects, so every request property has to be set before this call;
		// HttpURLConnection throws IllegalStateException for headers added after connecting.
		OutputStream out = connection.getOutputStream();

		// The file's stream is closed even when the copy fails.
		InputStream in = new FileInputStream(file);
		try {
			IoUtils.copy(in, out);
		} finally {
			in.close();
		}

		HttpResponse2 outr = new HttpResponse2(connection);
		connection.disconnect();
		return outr;
	}


	private static HttpResponse2 httpPutString(String url,
									 Context context,
									 String body,
									 RequestSettings requestSettings,
									 String contentType) throws IOException
	{
		URL u = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) u.openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("PUT");

		requestSettings.applyToConnection(context, connection);
		connection.addRequestProperty("Content-Type", contentType);
		connection.addRequestProperty("Accept", "text/plain");
		OutputStream out = connection.getOutputStream();

		// getBytes() encodes the body with the platform default charset.
		out.write(body.getBytes());

		HttpResponse2 outr = new HttpResponse2(connection);
		connection.disconnect();
		return outr;
	}

	/**
	 * Captures the status code and the whole body when it is constructed. Without a connection
	 * statusCode stays -1, so isSuccessful() is false.
	 */
	private static class HttpResponse2 {
		private int statusCode = -1;
		private String body;
		HttpResponse2(HttpURLConnection connection) {
			if (connection == null) {
				Log.e(TAG, "No connection to get result from");
				return;
			}

            try {
                // getResponseCode() sends the request if it has not been sent yet.
                statusCode = connection.getResponseCode();
                connection.getResponseMessage();
                // For error statuses (400 and up) HttpURLConnection throws IOException here, so
                // the error body is read from getErrorStream() in the catch below.
                InputStream inputStream = connection.getInputStream();

                // The \A delimiter matches only the start of input, so next() returns the entire
                // stream as one token; an empty stream throws NoSuchElementException, which leaves
                // body null.
                body = new Scanner(inputStream).useDelimiter("\\A").next();
            } catch (IOException e) {
                Log.e(TAG, "Could not read response", e);
                InputStream errorStream = connection.getErrorStream();

                if (errorStream == null) {
                    Log.e(TAG, "No error text", e);
                    body = null;
                    return;
                }

                try {
                    body = new Scanner(errorStream).useDelimiter("\\A").next();
                } catch (NoSuchElementException noText) {
                    Log.e(TAG, "No error text", e);
                    body = null;
                }
            } catch (NoSuchElementException e) {
                Log.e(TAG, "No response", e);
                body = null;
            }
		}

		/**
		 * A null body becomes an IOException, so a caller that tries to log an error body may end
		 * up in its outer IOException handler instead.
		 */
		public String getBody() throws IOException {
			if (body == null) {
				throw new IOException("Could not read from HttpURLConnection in stream");
			}

			return body;
		}

		public boolean isSuccessful() {
			// For example, 200 and 204 count as success, while 304, 404 and the -1 default do not.
			return statusCode >= 200 && statusCode < 300;
		}
	}

	/**
	 * Returns immediately; the upload runs on a newly started raw thread, not on
	 * BackgroundExecutor.
	 */
	public static void uploadMedia(final Context context, final File file, final RequestSettings requestSettings, final String url, final String sender, final float duration) {
		new Thread() {
			@Override
			public void run() {
				// A missing file means nothing is sent and nothing is deleted.
				if(!file.exists()) {
					return;
				}

				String theUrl = requestSettings.resolveUrl(context, url);

				try {
					Date now = new Date();
					// The timestamp, precise to the second, names the per-upload folder, so two
					// uploads within the same second target the same folder.
					String username = DateFormats.getFormat("yyyy-MM-dd'_'HH:mm:ss").format(now);

					String userUrl = theUrl + "/" + username;
					String audioUrl = userUrl + "/" + "audio.m4a";
					HttpResponse2 response = httpPutFile(audioUrl, context, file, requestSettings, "audio/mp4");

					if(!response.isSuccessful()) {
						Log.e(TAG, "Error uploading: " + response.getBody());
						return;
					}

					// The reply must be a JSON object; any other body makes the JSONObject
					// constructor throw JSONException.
					HttpResponse2 result = httpGet(theUrl + "/" + username, context, requestSettings);

					if(!result.isSuccessful()) {
						Log.e(TAG, "Error uploading: " + result.getBody());
						return;
					}

					JSONObject json = new JSONObject(result.getBody());

					json.put("sender", sender);
					// Rounds to one decimal, for example 12.34f gives "12.3"; with no locale given
					// the default locale decides the decimal separator, so a comma is possible.
					json.put("duration", String.format("%.1f", duration));
					// Uses the same `now` as the folder name, with a space in place of the
					// underscore, so the stored date matches the folder.
					json.put("date", DateFormats.getFormat("yyyy-MM-dd' 'HH:mm:ss").format(now));

					response = httpPutString(theUrl + "/" + username, context, json.toString(), requestSettings, "application/json");

					if(!response.isSuccessful()) {
						Log.e(TAG, "Error uploading: " + response.getBody());
						return;
					}

				} catch(JSONException e) {
					Log.e(TAG, "Could not upload media file", e);
				} catch (IOException e) {
					Log.e(TAG, "Could not process request to upload file", e);
				} finally {
					// Runs on success, on a failed status and on JSON or IO errors alike, so the
					// recording is never kept for a retry.
					file.delete();
				}
			}
		}.start();
	}

}
