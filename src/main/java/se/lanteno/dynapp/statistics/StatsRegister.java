package se.lanteno.dynapp.statistics;

import android.content.Context;
import android.database.Cursor;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.LocaleListener;
import se.lanteno.dynapp.ResourceLoader;
import timber.log.Timber;

/**
 * Wrapper for the database
 */
public class StatsRegister implements LocaleListener, StatsSink {

    private final static String TAG = StatsRegister.class.getSimpleName();

    private Context context;
    private final StatsDatabase statsDatabase;
    private long expireSeconds = 0;

    /**
     * Keeps the application context, so the register can outlive the caller's context.
     */
    public StatsRegister(Context context) {
        this.context = context.getApplicationContext();
        statsDatabase = new StatsDatabase(this.context);
        ResourceLoader.recordSyncFile(this.context, this, TAG);
        loadConfig();
    }

    /**
     * A missing "statisticsexpire" key gives 0. A read or parse failure keeps the previous value.
     */
    private void loadConfig() {
        ResourceLoader loader = new ResourceLoader(context, TAG);

        try {
            String configJson = loader.readVerifiedString("root.json");
            JSONObject configObj = new JSONObject(configJson);
            expireSeconds = configObj.optLong("statisticsexpire", 0);
        }
        catch (Exception e) {
            Timber.e(e, "Could not parse root.json");
        }
    }

    /**
     * The config is read again on every locale change, so expireSeconds follows the current
     * root.json.
     */
    @Override
    public void onLocaleChanged(String identifier) {
        loadConfig();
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
     * @param time
     *            Time of action. When null, the database's current time is used
     */
    @Override
    public void recordAction(String action, String parameter, String title,
            Date time) {
        statsDatabase.recordAsync(action, parameter, title, time);
    }

    @Override
    public void recordJson(String identifier, JSONObject json, Date time) {
    }

    @Override
    public void recordTimed(String type, String value, Date time) {
    }

    /**
     * Each row's id is stored even when its JSON cannot be built, so removeSent also deletes rows
     * that were never sent. The caller must pass this batch to removeSent after a successful send,
     * or the rows are collected again next time.
     */
    public ActionBatch collectActions() {
        Cursor cursor = this.statsDatabase.queryActions();

        JSONArray actions = new JSONArray();
        Long ids[] = new Long[cursor.getCount()];
        int anum = 0;

        int indexid, indexaction, indexparameter, indextitle, indextime;
        indexid = cursor.getColumnIndex("_id");
        indexaction = cursor.getColumnIndex("action");
        indexparameter = cursor.getColumnIndex("parameter");
        indextitle = cursor.getColumnIndex("title");
        // "timeutc" is the computed column added by StatsDatabase.queryActions, not a table
        // column.
        indextime = cursor.getColumnIndex("timeutc");

        while (cursor.moveToNext()) {
            ids[anum++] = cursor.getLong(indexid);
            try {
                JSONObject action = new JSONObject();
                action.put("action", cursor.getString(indexaction));
                action.put("parameter", cursor.getString(indexparameter));
                action.put("title", cursor.getString(indextitle));
                action.put("timestamp", cursor.getString(indextime));
                actions.put(action);
            } catch (Exception e) {
                Timber.e("Failed to create action");
            }
        }
        cursor.close();
        return new ActionBatch(actions, ids);
    }

    /**
     * Removes expired statistics
     */
    public void pruneExpired() {
        // Zero (the default when root.json has no "statisticsexpire") or a negative value turns
        // pruning off, so pending rows are kept until they are uploaded.
        if (expireSeconds <= 0) {
            return;
        }
        statsDatabase.deleteOlderThan(expireSeconds);
    }

    /**
     * Delete the rows contained in the given batch
     * 
     * @param batch
     *            batch whose rows to remove
     */
    public void removeSent(ActionBatch batch) {
        this.statsDatabase.deleteIds(batch.getIds());
    }

    /**
     * Skips loading root.json and the sync registration. The given context is used as is, and
     * expireSeconds is fixed unless onLocaleChanged runs.
     */
    StatsRegister(Context context, long expireSeconds) {
        this.statsDatabase = new StatsDatabase(context);
        this.expireSeconds = expireSeconds;
    }
}
