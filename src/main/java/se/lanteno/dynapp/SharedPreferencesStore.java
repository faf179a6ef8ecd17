/*
 * Stores string key-value pairs in private shared preferences and buffers writes in a transaction.
 * close() starts an editor, put() adds to it, commit() marks it for writing, and open() writes it
 * only if marked, then ends the transaction.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesStore implements KeyValueStore {

    private final SharedPreferences prefs;
    private boolean dirty;
    private SharedPreferences.Editor editor;

    SharedPreferencesStore(final Context context, final String name) {
        this.prefs = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * open() commits buffered puts only if commit was called, then ends the transaction
     * either way.
     */
    @Override
    synchronized public void open() {
        if (dirty && editor != null) {
            editor.commit();
        }
        dirty = false;
        editor = null;
    }

    @Override
    synchronized public void close() {
        // A second close() before open() throws, so each transaction must end with open().
        if (editor != null) {
            throw new IllegalStateException("Transaction already begun");
        }

        editor = prefs.edit();
    }

    @Override
    public void put(final String key, final String value) {
        // Calls outside a close()/open() pair throw, and get() sees these values only after
        // commit() and then open().
        if (editor != null) {
            editor.putString(key, value);
        } else {
            throw new IllegalStateException("putString not in transaction");
        }
    }

    @Override
    public void clear() {
        // Clears and writes at once, outside any transaction.
        prefs.edit().clear().commit();
    }

    @Override
    public void commit() {
        dirty = true;
    }

    @Override
    public String get(final String key, final String defValue) {
        return prefs.getString(key, defValue);
    }
}
