package se.lanteno.dynapp.backend;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

import se.lanteno.dynapp.HttpRequestExecutor;
import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.view.auth.RequestSettings;
import se.lanteno.dynapp.view.auth.ResultFormat;

/**
 * A GET through the backend cache: a fresh cached copy is answered without a request, a 2xx
 * answer is cached as its headers and the cache config allow, and a failed request is answered
 * from a copy still within its stale-if-error time.
 */
public class GetBackendTask extends BackendRequestTask {

	private static final String TAG = GetBackendTask.class.getSimpleName();

	private final JSONObject cacheConfig;
	private String cacheKey;

	public GetBackendTask(Context context, HttpRequestExecutor executor, RequestSettings settings, String path,
			String action, ResultFormat format, JSONObject cacheConfig) {
		super(context, executor, settings, path, action, format);
		this.cacheConfig = cacheConfig;
	}

	@Override
	protected HttpRequestBase createRequest(String url, String payload) {
		return new HttpGet(url);
	}

	@Override
	protected Intent doInBackground(String... params) {
		if (settings == null) {
			return super.doInBackground(params);
		}
		CacheStore store = CacheStoreProvider.getStore(context);
		cacheKey = String.valueOf(settings.resolveUrl(context, path).hashCode()) + ".cachefile";
		if (store.isFresh(context, cacheKey)) {
			Intent cached = readCached(store);
			if (cached != null) {
				return cached;
			}
		}
		Intent result = super.doInBackground(params);
		int statusCode = result.getIntExtra("se.lanteno.dynapp-status_code", 0);
		if ((statusCode < 200 || statusCode >= 300) && store.canServeStale(context, cacheKey)) {
			Intent cached = readCached(store);
			if (cached != null) {
				return cached;
			}
		}
		return result;
	}

	@Override
	protected void onResponse(HttpResponse response, int statusCode, byte[] body) {
		if (statusCode < 200 || statusCode >= 300) {
			return;
		}
		CacheControlParser.CacheControl cacheControl = CacheControlParser.parse(response.getAllHeaders(), cacheConfig);
		if (cacheControl.isCacheable()) {
			CacheStoreProvider.getStore(context).put(context, cacheKey, new ByteArrayInputStream(body),
					cacheControl.getMaxAge(), cacheControl.getStaleWhileRevalidate(), cacheControl.getStaleIfError());
		}
	}

	private Intent readCached(CacheStore store) {
		InputStream in = store.get(context, cacheKey);
		if (in == null) {
			return null;
		}
		try {
			return createResult(200, IoUtils.readBytes(in));
		} catch (IOException e) {
			Log.e(TAG, "Could not read cached response", e);
			return null;
		} finally {
			IoUtils.closeQuietly(in);
		}
	}
}
