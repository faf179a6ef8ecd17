/*
 * Factory that backs each key-value store with a SharedPreferencesStore for the given store id.
 */
package se.lanteno.dynapp;

import android.content.Context;

public class DefaultKeyValueStoreProvider implements KeyValueStoreFactory {

	@Override
	public KeyValueStore create(Context context, String storeId) {
		return new SharedPreferencesStore(context, storeId);
	}

}
