package se.lanteno.dynapp.backend;

import android.content.Context;

import java.io.InputStream;

/**
 * Store for cached backend responses, one entry per key. Ages are given in seconds.
 */
public interface CacheStore {

	boolean isFresh(Context context, String key);

	boolean isStale(Context context, String key);

	boolean canServeStale(Context context, String key);

	void put(Context context, String key, InputStream response, int maxAgeSeconds, int staleWhileRevalidate, int staleIfError);

	InputStream get(Context context, String key);

	void remove(Context context, String key);
}
