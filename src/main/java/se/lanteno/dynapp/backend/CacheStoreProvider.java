package se.lanteno.dynapp.backend;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import se.lanteno.dynapp.DynappConfig;

/**
 * Gives the app's backend cache: the class named by dynapp.backendcacheprovider (a CacheStore with
 * a public no-argument constructor), else a DefaultCacheStore.
 */
public final class CacheStoreProvider {

	private static final String TAG = CacheStoreProvider.class.getSimpleName();
	private static CacheStore store;

	private CacheStoreProvider() {
	}

	public static synchronized CacheStore getStore(Context context) {
		if (store == null) {
			String className = null;
			try {
				className = DynappConfig.load(context).getBackendCacheProvider();
			} catch (IOException e) {
				Log.e(TAG, "Could not read config, using the default cache", e);
			}
			if (!TextUtils.isEmpty(className)) {
				try {
					store = (CacheStore) Class.forName(className).newInstance();
				} catch (Exception e) {
					Log.e(TAG, "Could not create cache store " + className, e);
				}
			}
			if (store == null) {
				store = new DefaultCacheStore();
			}
		}
		return store;
	}
}
