/*
 * Builds an authenticated GET request for a path on one backend: the request settings resolve the
 * full URL and then apply themselves to the request. The backend id is returned unchanged, and
 * DownloadTask uses it as the output file path.
 */
package se.lanteno.dynapp.mediaplayer;

import android.content.Context;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

import se.lanteno.dynapp.view.auth.RequestSettings;

public class BackendRequestSource implements RequestSource {
	
	private final String backendId;
	private final RequestSettings backendClient;
	private final String path;
	private final Context context;
	
	public BackendRequestSource(final String backendId, final RequestSettings backendClient, final String path, final Context context) {
		this.backendId = backendId;
		this.backendClient = backendClient;
		this.path = path;
		this.context = context;
	}

	@Override
	public HttpRequestBase createRequest() {
		final HttpGet request = new HttpGet(backendClient.resolveUrl(context, path));
		backendClient.applyToRequest(context, request);
		return request;
	}

	@Override
	public String getBackendId() {
		return backendId;
	}

}
