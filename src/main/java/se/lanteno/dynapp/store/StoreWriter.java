package se.lanteno.dynapp.store;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What an update parser writes a document store's entries to.
 */
public interface StoreWriter {

    void deleteItem(String identifier);

    void storeDocument(String identifier, JSONObject document) throws JSONException;

    void setLast(String last);

    void notifyChanges(Context context);
}
