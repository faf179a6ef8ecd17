/*
 * Declares creation of a key-value store from a context and an app identifier.
 */
package se.lanteno.dynapp;

import android.content.Context;

public interface KeyValueStoreFactory {
    KeyValueStore create(Context context, String appGuid);
}
