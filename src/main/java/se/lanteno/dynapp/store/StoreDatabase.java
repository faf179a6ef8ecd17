/*
 * Keeps one SQLiteOpenHelper per store key, each backed by its own store-<key>.db file with
 * write-ahead logging switched on when the helper is first opened. getInstance creates the helper
 * on first use and returns the cached one after that. onCreate only creates the last table.
 */
package se.lanteno.dynapp.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Internal class for helping with creating the document stores database(s).
 *
 * One database is created for each store key.
 */
public class StoreDatabase extends SQLiteOpenHelper {

    @Override
    public void onCreate(SQLiteDatabase db) {
        // url is the primary key, so each URL holds at most one last value.
        db.execSQL("create table if not exists last (last text, url text primary key)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static Map<String, StoreDatabase> openHelpers = new ConcurrentHashMap<String, StoreDatabase>();

    private StoreDatabase(Context context, String filename) {
        super(context, filename, null, 1);
    }

    private static synchronized void open(Context appContext, final String storeKey) {
        // For the key news-sv the file is store-news-sv.db.
        String filename = "store-" + storeKey + ".db";
        StoreDatabase helper = new StoreDatabase(appContext.getApplicationContext(), filename);
        enableWal(helper);
        openHelpers.put(storeKey, helper);
    }

    private static void enableWal(StoreDatabase helper) {
        Cursor c = null;
        try {
            c = helper.getWritableDatabase().rawQuery("PRAGMA journal_mode=WAL", null);
            c.moveToNext();
        } finally {
            DbUtils.closeQuietly(c);
        }
    }

    public static synchronized StoreDatabase getInstance(Context appContext, StoreInfo store) {
        final String storeKey = store.getKey();
        // synchronized keeps two threads from opening separate helpers for the same key at the
        // same time.
        if (!openHelpers.containsKey(storeKey)) {
            open(appContext, storeKey);
        }
        return openHelpers.get(storeKey);
    }
}
