/*
 * Static helpers that close a cursor or end an SQLite transaction while swallowing the failure,
 * and read a cursor column as null when SQL NULL is stored, so cleanup code needs no try blocks of
 * its own.
 */
package se.lanteno.dynapp.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Helper functions to avoid littering code with try..catch clauses.
 */
public class DbUtils {

    private static final String TAG = "h";

    public static void closeQuietly(final Cursor cursor) {
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            return;
        }
    }

    protected static void endTransactionQuietly(SQLiteDatabase db) {
        // Checking inTransaction first makes this a no-op when it is called from a finally block
        // after the transaction has already ended or never began.
        if (db != null && db.inTransaction()) {
            try {
                db.endTransaction();
            } catch (IllegalStateException e) {
                Log.w(TAG, "Ignoring benign failure while ending transaction.", e);
            }
        }
    }

    protected static String getStringOrNull(final Cursor cursor, final int index) {
        return cursor.isNull(index) ? null : cursor.getString(index);
    }
}
