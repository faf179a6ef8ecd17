package se.lanteno.dynapp.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.sync.GroupChangeRegistry;

public class StoreDatabase2 implements StoreWriter {
    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = "se.lanteno.dynapp.store.k";
    private final StoreDatabase dbHelper;
    /**
     * Names of the document tables known to exist. It is filled from the database at construction
     * and grown by ensureTable, and it is the full set that deleteItem searches.
     */
    private List<String> tables;
    private final StoreInfo config;
    /**
     * URIs of the tables touched since the last notifyChanges. Being a set, many writes to one
     * table lead to a single broadcast entry.
     */
    private Set<String> changedUris = new HashSet<>();

    public StoreDatabase2(Context context, StoreInfo config) {
        this.config = config;
        dbHelper = StoreDatabase.getInstance(context, config);
        tables = StoreUtils.listTables(dbHelper.getWritableDatabase());
    }

    private void addChangedUri(String tableName) {
        changedUris.add("store://" + config.getName() + "/" + tableName);
    }

    private void ensureTable(SQLiteDatabase db, String tableName) {
        // The cache skips the statement for known tables, and "if not exists" also covers a table
        // that exists but is missing from the list.
        if (!tables.contains(tableName)) {
            // Each single quote is doubled, so the name o'x becomes 'o''x' and cannot end the
            // quoted name early.
            db.execSQL("create table if not exists '"
                    + tableName.replace("'", "''")
                    + "'(identifier text primary key, lastmodified text, document text)");
            tables.add(tableName);
        }
    }

    private void insertRow(String tableName, ContentValues contentValues) {
        // The URI is recorded before the write, so it is broadcast even if the insert then fails.
        addChangedUri(tableName);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            ensureTable(db, tableName);

            tableName = "'" + tableName.replace("'", "''") + "'";
            // CONFLICT_REPLACE makes a document with an existing identifier overwrite the old row
            // instead of failing.
            db.insertWithOnConflict(tableName, null, contentValues,
                    SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            // The error is only logged. Because the transaction was never marked successful,
            // ending it rolls the insert back.
            Log.e(TAG, "Insert into " + tableName + " failed for "
                            + contentValues.get("identifier"), e
            );
        } finally {
            DbUtils.endTransactionQuietly(db);
        }
    }

    public void deleteItem(String identifier) {
        final String[] tableNames = tables.toArray(new String[tables.size()]);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final String[] whereArgs = new String[]{identifier};
            for (String tableName : tableNames) {
                // The document's type is unknown here, so the identifier is deleted from every
                // known table in one transaction. Only tables that lost a row are marked changed.
                int rowsAffected = db.delete("'" + tableName.replace("'", "''") + "'", "identifier = ?", whereArgs);
                if (rowsAffected > 0) {
                    addChangedUri(tableName);
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "Failed to delete item " + identifier, e);
        } finally {
            DbUtils.endTransactionQuietly(db);
        }
    }

    /**
     * Returns the value in the "last" table for this store's url. Returns null when there is none
     * or the query fails.
     */
    public String getLast() {
        final String dbQuery = "select last from last where url = ?";
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String last = null;
        db.beginTransaction();
        try {
            Cursor cursor = db.rawQuery(dbQuery, new String[]{config.getUrl()});
            try {
                if (cursor.moveToFirst()) {
                    last = DbUtils.getStringOrNull(cursor, 0);
                }
                db.setTransactionSuccessful();
            } finally {
                DbUtils.closeQuietly(cursor);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Query failed: " + dbQuery, e);
        } finally {
            DbUtils.endTransactionQuietly(db);
        }
        return last;
    }


    public void storeDocument(String identifier, JSONObject document) throws JSONException {

        final ContentValues contentValues = new ContentValues();
        // getString throws JSONException when "doc_type" or "doc_lastmodified" is missing, so
        // nothing is written for such a document.
        final String tableName = document.getString("doc_type");
        contentValues.put("identifier", identifier);
        contentValues.put("lastmodified", document.getString("doc_lastmodified"));
        contentValues.put("document", document.toString());
        insertRow(tableName, contentValues);
    }

    public void notifyChanges(Context context) {
        GroupChangeRegistry.broadcastChange(context,
                changedUris.toArray(new String[changedUris.size()]), new String[0]
        );
        // The set is emptied after broadcasting, so the next notify reports only later writes.
        changedUris.clear();
    }

    public void setLast(String last) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("last", last);
        // The url is the primary key, so each new value replaces the store's previous one.
        contentValues.put("url", config.getUrl());
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            // No catch here: an SQLException ends the transaction without success, rolling it
            // back, and then propagates to the caller.
            db.beginTransaction();
            db.insertWithOnConflict("last", null, contentValues,
                    SQLiteDatabase.CONFLICT_REPLACE
            );
            db.setTransactionSuccessful();
        } finally {
            DbUtils.endTransactionQuietly(db);
        }
    }
}
