/*
 * Lazily creates the one LocalCache shared across the app; getCache is synchronized, so concurrent
 * first calls still build a single instance.
 */
package se.lanteno.dynapp.local;

import android.content.Context;
import android.text.TextUtils;

import se.lanteno.dynapp.DynappConfig;

public class LocalCacheFactory {


	private static LocalCache instance = null;

	private static LocalCache createCache(Context ctx) {
		try {
			DynappConfig options = DynappConfig.loadFromAssets(ctx);
			if (!TextUtils.isEmpty(options.getLocalCache())) {
				// Builds the configured class through its first public constructor with no
				// arguments. Any failure, including loading the config, is rethrown as
				// RuntimeException.
				return (LocalCache)Class.forName(options.getLocalCache()).getConstructors()[0].newInstance();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return new DefaultLocalCache();
	}

	public static synchronized LocalCache getCache(Context ctx) {
		if (instance == null) {
			instance = createCache(ctx);
		}
		return instance;
	}

}
