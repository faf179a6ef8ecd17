package se.lanteno.dynapp.backend;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.view.auth.RequestSettings;

/**
 * Preloads one backend page into the cache, then the pages of its items down to the given depth
 * (see PreloadManager). Nothing is shown and no events are sent.
 */
public class PageTask extends ResultTask {

	private static final String TAG = PageTask.class.getSimpleName();

	private final int depth;

	public PageTask(int depth, Context context, RequestSettings settings, JSONObject config, String path,
			String data, ScreenMode screenMode) {
		super(context, settings, config, path, data, screenMode);
		this.depth = depth;
	}

	@Override
	protected void onPreExecute() {
		// A fresh cached page is not fetched again; its items are preloaded from the cache.
		CacheStore store = CacheStoreProvider.getStore(context);
		if (store.isFresh(context, cacheFileName)) {
			InputStream in = store.get(context, cacheFileName);
			if (in != null) {
				servedFromCache = true;
				try {
					PreloadManager.getInstance(context).preload(IoUtils.readString(in), depth, getConfig());
				} catch (IOException e) {
					Log.e(TAG, "Could not read cached page", e);
				} finally {
					IoUtils.closeQuietly(in);
				}
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (servedFromCache || result == null || getStatusCode() < 200 || getStatusCode() >= 300) {
			return;
		}
		PreloadManager.getInstance(context).preload(result, depth, getConfig());
	}

	@Override
	public void timeout() {
		Log.w(TAG, "Preload timed out");
	}
}
