package se.lanteno.dynapp.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Wrapper for the sqlite database
 */
public class StatsDatabase extends SQLiteOpenHelper {

    private static final String TAG = StatsDatabase.class.getSimpleName();
    /**
     * Shared formatter, used only from the synchronized insertAction, which serializes its calls.
     * Its pattern is not the "timeutc" format. It writes UTC, like the column default
     * CURRENT_TIMESTAMP, since queryActions labels the stored time "+0000".
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS");

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public StatsDatabase(final Context context) {
        // Raising the version runs onUpgrade, which drops every stored action.
        super(context, "statistics.db", null, 2);
        context.getApplicationContext();
    }

    /**
     * Insert a action into the local db.
     * 
     * @param action
     *            the type of action, goes into the "action" column
     * @param parameter
     *            the parameter string
     * @param title
     *            the title
     * @param timestamp
     *            time of the action; when null the column default is used
     */
    private synchronized void insertAction(String action, String parameter,
            String title, Date timestamp) {
        // Null values, or values longer than 1000 chars, are stored as the literal text "null".
        action = sanitize(action);
        parameter = sanitize(parameter);
        title = sanitize(title);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues vals = new ContentValues();

        // Without a timestamp the column default CURRENT_TIMESTAMP fills it in.
        if (timestamp != null) {
            vals.put("timestamp", DATE_FORMAT.format(timestamp));
        }
        vals.put("action", action);
        vals.put("parameter", parameter);
        vals.put("title", title);
        try {
            // "parameter" is the null-column hack, so an otherwise empty row can still be
            // inserted.
            db.insertOrThrow("actions", "parameter", vals);
        } catch (Exception e) {
            Log.e(TAG, "Could not insert action", e);
        }
    }

    private String sanitize(String str) {
        if (str == null || str.length() > 1000) {
            str = "null";
        }
        return str;
    }

    /**
     * 
     * Query all actions, adds a column "timeutc" with the time in
     * yyyy-MM-ddTHH:mm:ss+0000 format
     * 
     * @return cursor with all rows
     */
    public synchronized Cursor queryActions() {
        // The "+0000" is literal text. The caller owns the returned cursor and must close it.
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery(
                "select *,strftime('%Y-%m-%dT%H:%M:%S+0000', timestamp) as timeutc from actions",
                null);
    }

    /**
     * Records a user action statistics event on a background thread
     * 
     * @param action
     *            Action type
     * @param parameter
     *            Parameter string
     * @param title
     *            Provided title string
     * @param time
     *            Time and date of action
     */
    void recordAsync(final String action, final String parameter,
            final String title, final Date time) {
        // One new thread per record, so the order in which rows are inserted is not guaranteed.
        // insertAction's lock serializes the writes.
        new Thread(new Runnable() {

            @Override
            public void run() {
                insertAction(action, parameter, title, time);
            }

        }).start();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table actions (_id INTEGER PRIMARY KEY autoincrement,action TEXT,parameter TEXT,title TEXT,timestamp DATETIME DEFAULT CURRENT_TIMESTAMP)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards all unsent actions and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS actions");
        onCreate(db);
    }

    /**
     * Delete all actions before a certain time relative the current time
     * 
     * @param seconds
     *            seconds
     */
    public void deleteOlderThan(Long seconds) {
        SQLiteDatabase db = getWritableDatabase();
        // seconds is concatenated into a SQLite modifier. For example, 3600 gives datetime('now',
        // '-3600 second'), which deletes rows more than an hour old.
        db.execSQL("DELETE FROM actions WHERE timestamp< datetime('now', '-"
                + seconds + " second')");
    }

    /**
     * Delete rows with the given ids
     * 
     * @param ids
     *            ids
     */
    public void deleteIds(Long[] ids) {
        // The ids are joined into an IN list. For example, {4, 7, 9} gives "DELETE FROM actions
        // WHERE _id IN (4, 7, 9);".
        String sqlparams = TextUtils.join(", ", ids);
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(String.format("DELETE FROM actions WHERE _id IN (%s);", sqlparams));
    }

}
