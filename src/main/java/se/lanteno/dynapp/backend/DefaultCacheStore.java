/*
 * File-based HTTP cache keeping one file per key under a "dynappCache" folder of the app cache
 * directory. Each file is written from a CacheEntry built with max-age and stale window seconds
 * and is read back through CacheEntry. The file's last-modified time is the age base for all
 * checks. isFresh, isStale and canServeStale each call isCached first, so expired or unreadable
 * entries are deleted before a window is tested.
 */
package se.lanteno.dynapp.backend;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import se.lanteno.dynapp.IoUtils;

public class DefaultCacheStore implements CacheStore {

	private static final String TAG = DefaultCacheStore.class.getSimpleName();

	@Override
	public boolean isFresh(Context context, String key) {
		if (isCached(context, key)) {
			try {
				File cacheFile = getCacheFile(context, key);
				CacheEntry entry = readMetadata(cacheFile);

				// Fresh while now is before write time plus max age; with max age 60 an entry
				// written at time t is fresh until t+60 s. The 1000L makes the millisecond value a
				// long.
				return System.currentTimeMillis() < cacheFile.lastModified() + entry.getMaxAge() * 1000L;
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public boolean isStale(Context context, String key) {
		if (isCached(context, key)) {
			try {
				File cacheFile = getCacheFile(context, key);
				CacheEntry entry = readMetadata(cacheFile);

				// True while within max age plus stale-while-revalidate, e.g. 60+30 gives 90
				// seconds from write time.
				return System.currentTimeMillis() < cacheFile.lastModified() + (entry.getMaxAge() + entry.getStaleWhileRevalidate()) * 1000L;
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public boolean canServeStale(Context context, String key) {
		if (isCached(context, key)) {
			try {
				File cacheFile = getCacheFile(context, key);
				CacheEntry entry = readMetadata(cacheFile);

				// Same test with stale-if-error as the extra window, for serving old data when a
				// request fails.
				return System.currentTimeMillis() < cacheFile.lastModified() + (entry.getMaxAge() + entry.getStaleIfError()) * 1000L;
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public void put(Context context, String key, InputStream response, int maxAgeSeconds, int staleWhileRevalidate, int staleIfError) {
		try {
			// Write errors are only logged; the caller is not told the entry was not stored.
			writeEntry(context, key, response, maxAgeSeconds, staleWhileRevalidate, staleIfError);
		} catch (IOException | GeneralSecurityException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * @param context to locate the cache
	 * @param key     to identify the cache object
	 * @return cached contents or null if the cache is empty
	 */
	@Override
	public InputStream get(Context context, String key) {
		try {
			InputStream contents = null;

			if (isCached(context, key)) {
				CacheEntry entry = readMetadata(getCacheFile(context, key));
				// Also null when reading the metadata throws.
				contents = entry.getBody();
			}

			return contents;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return null;
		}
	}

	/**
	 * This check deletes as a side effect. An entry older than max age plus the larger stale
	 * window, or one with unreadable metadata, is removed. For example, max age 60 with windows 30
	 * and 10 expires 90 seconds after lastModified.
	 */
	public boolean isCached(Context context, String key) {
		File file = new File(getCacheDir(context), key);
		if (!file.canRead()) {
			return false;
		}

		try {
			CacheEntry entry = readMetadata(file);
			int expirationTime = entry.getMaxAge() + Math.max(entry.getStaleIfError(), entry.getStaleWhileRevalidate());
			if (System.currentTimeMillis() > file.lastModified() + expirationTime * 1000L) {
				remove(context, key);
				return false;
			}
		} catch (IOException e) {
			remove(context, key);
			return false;
		}
		return true;
	}

	@Override
	public void remove(Context context, String key) {
		new File(getCacheDir(context), key).delete();
	}

	protected File getCacheDir(Context context) {
		File cacheDir = new File(context.getCacheDir(), "dynappCache");
		// Created if absent on each call before use.
		cacheDir.mkdirs();
		return cacheDir;
	}

	protected CacheEntry readMetadata(File cacheFile) throws IOException {
		FileInputStream fileStream = new FileInputStream(cacheFile);

		return new CacheEntry(fileStream);
	}

	protected File getCacheFile(Context context, String key) throws FileNotFoundException {
		File file = new File(getCacheDir(context), key);

		// Unreadable or missing files raise FileNotFoundException, which the callers catch as
		// IOException.
		if (!file.canRead()) {
			throw new FileNotFoundException("No such file: " + file.getName());
		}

		return file;
	}

	protected void writeEntry(Context context, String key, InputStream data,
							  int maxAgeSeconds,
							  int staleWhileRevalidate,
							  int staleIfError)
			throws IOException, GeneralSecurityException {
		File file = new File(getCacheDir(context), key);
		// Opening the stream creates or truncates the file, so a null body leaves an empty file
		// and resets its modified time.
		OutputStream fileStream = new FileOutputStream(file);
		try {
			CacheEntry entry = new CacheEntry(data, maxAgeSeconds, staleWhileRevalidate, staleIfError);
			if (entry.getBody() != null) {
				fileStream.write(IoUtils.readBytes(entry.getBody()));
			}
		} finally {
			fileStream.close();
		}
	}
}
