/*
 * Lists the document tables of a store database and reads values out of nested JSON by
 * dot-separated paths such as "a.b.c". Path lookups return null instead of throwing when an input
 * is null or a step along the way is missing or is not an object.
 */
package se.lanteno.dynapp.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreUtils {
    static List<String> listTables(SQLiteDatabase db) {
        List<String> tables = new ArrayList<>();
        String query = "SELECT name FROM sqlite_master WHERE type='table'";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                tables.add(cursor.getString(cursor.getColumnIndex("name")));
                cursor.moveToNext();
            }
        }
        cursor.close();
        // The bookkeeping "last" table and the SQLite and Android system tables are removed, so
        // only document tables remain.
        tables.remove("last");
        tables.remove("sqlite_master");
        tables.remove("android_metadata");
        return tables;
    }

    public static JSONObject getJsonObjectAtPath(JSONObject json, String key) {
        if (json == null || key == null) {
            return null;
        }
        final String[] steps = key.split("\\.");
        // split drops trailing empty strings, so a key such as "." or ".." yields no steps and
        // returns null.
        if (steps.length == 0) {
            return null;
        }
        // Every step except the last must name an object. getJSONObject throws when the key is
        // missing or the value is not an object, and that ends the lookup with null.
        for (int i = 0; i < steps.length - 1; i++) {
            try {
                json = json.getJSONObject(steps[i]);
            } catch (JSONException e) {
                return null;
            }
        }

        return json.optJSONObject(steps[steps.length - 1]);
    }

    public static String getStringAtPath(JSONObject json, String key) {
        if (key == null || json == null) {
            return null;
        }
        int lastPointer = key.lastIndexOf(".");
        if (lastPointer == -1) {
            // optString returns an empty string for a missing key. So null comes back only when an
            // earlier step of the path fails.
            return json.optString(key);
        }
        json = getJsonObjectAtPath(json, key.substring(0, lastPointer));
        if (json != null) {
            return json.optString(key.substring(lastPointer + 1));
        }
        return null;
    }

    static JSONArray toJsonArray(List<JSONObject> jsonObjects) {
        JSONArray jsonArray = new JSONArray();
        for (JSONObject obj : jsonObjects) {
            jsonArray.put(obj);
        }
        return jsonArray;
    }

}
