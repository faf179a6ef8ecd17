/*
 * Serves JSON documents from a StoreDatabase, addressed by URIs whose first path segment names a
 * table and whose second names a document identifier. Both load and exists parse the URI and
 * branch on its segment count. For load, no segment lists tables, one runs an in-memory search,
 * sort and page over a table, and two reads a single document. Each access opens a transaction on
 * the writable database and ends it in finally through DbUtils. load also records the URI's group
 * in GroupChangeRegistry under this instance's random session id, the same key that setListener
 * registers with and close unregisters.
 */
package se.lanteno.dynapp.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.LocaleListener;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentProvider2;
import se.lanteno.dynapp.content.JsonNode;
import se.lanteno.dynapp.sync.GroupChangeRegistry;

/**
 * Default document store provider
 */
public class DefaultDocumentStoreProvider implements ContentProvider2 {

    private static final String TAG = DefaultDocumentStoreProvider.class
            .getName();

    private final StoreInfo settings;
    private final Context appContext;
    /**
     * Random per-instance key shared by reportUri, setListener and close, so the groups this
     * provider reports and its listener registration are filed under one entry.
     */
    private final String sessionId = UUID.randomUUID().toString();
    
    public DefaultDocumentStoreProvider(final Context context, StoreInfo settings) {
        super();
        // Only the application context is kept, so the caller's context is not held for the
        // provider's lifetime.
        this.appContext = context.getApplicationContext();
        this.settings = settings;
    }

    @Override
    public Uri resolveUri(String uri) throws IOException {
        // Always throws, so every caller gets an IOException whatever the input.
        throw new IOException("getUri not implemented for " + getClass().getName());
    }

    @Override
    public boolean exists(String identifier) {
		StoreDatabase storeDatabase = StoreDatabase.getInstance(
                appContext, this.settings);
		SQLiteDatabase db = storeDatabase.getWritableDatabase();
		Uri uri = Uri.parse(identifier);
		// Any exception in the lookup, such as a missing table when checking a document, yields
		// false instead of propagating.
		try {
		    db.beginTransaction();
		    // A URI with no path segments names the store root, which is reported as always
		    // existing.
		    if (uri.getPathSegments().size() < 1) {
		        return true;
		    }
		    String collection = uri.getPathSegments().get(0);
		    if (uri.getPathSegments().size() < 2) {
		        // With one segment, the result is true only if sqlite_master lists a table of that
		        // name.
		        return tableExists(db, collection);
		    }
		    String documentId = uri.getPathSegments().get(1);
		    return hasDocument(db, collection, documentId);
		} catch (Exception e) {
			return false;
		}
		finally {
		    DbUtils.endTransactionQuietly(db);
		}
    }

    @Override
    public void setListener(LocaleListener listener) {
        // Registered under sessionId, the same key reportUri uses when storing groups.
        GroupChangeRegistry.register(appContext, listener, sessionId);
    }

    @Override
    public void close() {
        // Uses the same sessionId as setListener, so this undoes that registration.
        GroupChangeRegistry.unregister(appContext, sessionId);
    }

    @Override
    public ContentNode load(String identifier) throws IOException {
        // A null or empty identifier gives null rather than an exception.
        if (TextUtils.isEmpty(identifier)) {
            return null;
        }
        Uri uri = Uri.parse(identifier);
            
        // The group is recorded before any query, so it is stored even if the read then fails.
        reportUri(uri);
        
        StoreDatabase storeDatabase = StoreDatabase.getInstance(appContext,
                this.settings);
		SQLiteDatabase db = storeDatabase.getWritableDatabase();
		try {
		    db.beginTransaction();
		    if (uri.getPathSegments().size() < 1) {
		        return listTables(db);
		    }
		    else if (uri.getPathSegments().size() < 2) {
		        return queryDocuments(db, uri);
		    }
		    String collection = uri.getPathSegments().get(0);
		    String documentId = uri.getPathSegments().get(1);
		    return readDocument(db, collection, documentId);
		} catch (SQLiteException e) {
	        // Only SQLite errors are wrapped here, keeping the original as cause; the helpers
	        // throw IOException themselves for a missing document or bad paging values.
	        IOException ex = new IOException(e.getMessage());
	        ex.initCause(e);
	        throw ex;
        }
		finally {
		    DbUtils.endTransactionQuietly(db);
		}
    }
    
    private boolean matchesField(JSONObject doc, String name, Pattern pattern) {
        String value = StoreUtils.getStringAtPath(doc, name);
        // A null from the path lookup counts as no match; otherwise find() accepts a match
        // anywhere, so pattern "ab" matches "xaby".
        if (value == null) {
            return false;
        }
        return pattern.matcher(value).find();
    }

    private Integer intParam(Uri uri, String name, Integer def) {
        String value = uri.getQueryParameter(name);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            }
            catch (NumberFormatException e) {
                // An unparsable value such as limit=ten is logged and falls back to def, like a
                // missing parameter.
                Log.e(TAG, "invalid integer:" + name,e);
            }
        }
        return def;
    }
    
    private ContentNode queryDocuments(SQLiteDatabase db, Uri uri) throws IOException {
        String tableName = uri.getPathSegments().get(0);
        
        String[] fields = new String[] {"identifier", "document"};
        String orderBy = "identifier";
        Cursor cursor = null;
        try {
            // Quotes inside the table name are doubled so it stays one quoted name
            cursor = db.query("'" + tableName.replace("'", "''") + "'", fields, null,
                    null, null, null, orderBy);
            
            // The whole table is read; filtering, sorting and paging below all happen in memory.
            List<JSONObject> docs = new ArrayList<JSONObject>();
            String search = uri.getQueryParameter("search");
            Pattern pattern = compilePattern(uri.getQueryParameter("pattern"));
            // limit has no default, so paging is off unless it is given, while offset defaults to
            // 0.
            Integer limit = intParam(uri, "limit", null);
            Integer offset = intParam(uri, "offset", 0);
            
            while (cursor.moveToNext()) {
                try {
                    JSONObject doc = new JSONObject(cursor.getString(1));
                    // The row's identifier column overwrites any identifier field stored inside
                    // the document.
                    doc.put("identifier", cursor.getString(0));
                    // Filtering needs both search, the field path to test, and a compilable
                    // pattern; an invalid regex compiles to null, so every row is kept.
                    if (!TextUtils.isEmpty(search) && pattern != null) {
                        if (!matchesField(doc, search, pattern)) {
                            continue;
                        }
                    }
                    docs.add(doc);
                } catch (Exception e) {
                    // A row whose document is not valid JSON is logged and skipped, so one bad row
                    // does not fail the query.
                    Log.e(TAG, "Unparsable document", e);
                }
            }
            // Sorting runs after filtering and before paging, so a page follows the requested
            // order; without orderby the rows keep the SQL identifier order.
            sortItems(uri, docs);
            
            // total counts every match before paging.
            int total = docs.size();
            
            if (limit != null) {
                // Negative values are rejected only when limit is present; offset alone has no
                // effect.
                if (offset < 0 || limit < 0) {
                    throw new IOException("Invalid offset or limit");
                }
                // An offset past the end gives an empty page; an offset equal to the size also
                // does, via an empty subList.
                if (offset > docs.size()) {
                    docs = new ArrayList<JSONObject>();
                }
                else {
                    // The long addition avoids int overflow, e.g. offset 5 with limit 2147483647.
                    // With 12 docs, offset 10 and limit 5, toIndex is min(15, 12) = 12, a page of
                    // 2.
                    int toIndex = (int) Math.min((long) offset + limit, docs.size());
                    if (toIndex > docs.size()) {
                        toIndex = docs.size();
                    }
                    docs = docs.subList(offset, toIndex);
                }
            }
            
            JSONObject res = new JSONObject();
            res.put("items", StoreUtils.toJsonArray(docs));
            // count is the page size; total and offset appear only when limit was given.
            res.put("count", docs.size());
            if (limit != null) {
                res.put("total", total);
                res.put("offset", offset);
            }
            
            return new JsonNode(res);
        }
        catch (JSONException e) {
            Log.e(TAG, "Failed to create wrapper", e);
            IOException ex = new IOException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
        catch (SQLiteException e) {
            Log.e(TAG, "Failed to read database", e);
            IOException ex = new IOException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
        finally {
            DbUtils.closeQuietly(cursor);
        }
    }

    private void sortItems(Uri uri, List<JSONObject> docs) {
        final String orderBy = uri.getQueryParameter("orderby");
        if(TextUtils.isEmpty(orderBy)) {
            return;
        }
        
        String order = uri.getQueryParameter("order");
        // Any order value other than exactly "desc", including a missing one or "DESC", sorts
        // ascending.
        final boolean ascending = !"desc".equals(order);
        
        Collections.sort(docs, new Comparator<JSONObject>(){
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                String o1 = StoreUtils.getStringAtPath(lhs, orderBy);
                String o2 = StoreUtils.getStringAtPath(rhs, orderBy);
                // The null branches ignore the direction, so documents lacking the field sort
                // before those having it in both orders; Collections.sort is stable, so ties keep
                // identifier order.
                if (o1 == null) {
                    return o2 == null ? 0 : Integer.MIN_VALUE;
                }
                if (o2 == null) {
                    return Integer.MAX_VALUE;
                }
                // The comparison ignores case, so "apple" and "Apple" tie; descending only flips
                // the sign.
                return o1.compareToIgnoreCase(o2) * (ascending ? 1 : -1);
            }});
    }
    
    private JsonNode readDocument(SQLiteDatabase db, String tableName,
            String documentId) throws IOException {
        
        String[] fields = new String[] { "document" };
        Cursor cursor = null;
        try {
            // Quotes inside the table name are doubled so it stays one quoted name
            cursor = db.query("'" + tableName.replace("'", "''") + "'", fields, "identifier = ? ",
                    new String[] { documentId }, null, null, null);
            // Only the first matching row is read.
            if (cursor.moveToFirst()) {
                try {
                    JSONObject object = new JSONObject(cursor.getString(0));
                    // Unlike queryDocuments, no identifier field is added to the returned object.
                    return new JsonNode(object);
                } catch (JSONException e) {
                    Log.e(TAG, "Unparsable document", e);
                }
            }
            // An unparsable document reaches this line too, so it fails with the same message as a
            // missing row.
            throw new IOException("No document for identifier " + documentId);
        } finally {
            DbUtils.closeQuietly(cursor);
        }
    }

    /**
     * Result shape, e.g. {"items":[{"name":"news"}]}.
     */
    private JsonNode listTables(SQLiteDatabase db) {
        List<String> tables = StoreUtils.listTables(db);
        
        JSONArray tablelist = new JSONArray();
        for (String table : tables) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("name", table);
                tablelist.put(obj);
            } catch (JSONException e) {
                // A table whose entry cannot be built is logged and left out of the list.
                Log.e(TAG, "Could not add table");
            }
        }
        
        try {
            JSONObject index = new JSONObject();
            index.put("items", tablelist);
                    
            return new JsonNode(index);
        }
        catch (JSONException e) {
            Log.e(TAG, "Could not parse tables", e);
        }
        // null is returned only when the wrapper object cannot be built.
        return null;
    }

    private Pattern compilePattern(String patternStr) {
        // A null input or an invalid regex such as "[" gives null, which turns filtering off in
        // queryDocuments.
        if (patternStr != null) {
            try {
                return Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
            }
            catch(Exception e) {
                Log.e(TAG, "Could not create pattern: " + patternStr);
            }
        }
        return null;
    }

    private void reportUri(Uri uri) {
        StringBuilder sb = new StringBuilder();
        if (uri.getScheme() != null) {
            sb.append(uri.getScheme());
            sb.append("://");
        }
        if (uri.getAuthority() != null) {
            sb.append(uri.getAuthority());
        }
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() > 0) {
            // The separator is added only after an authority, so an authority-less URI yields the
            // bare segment.
            if (uri.getAuthority() != null) {
                sb.append("/");
            }
            sb.append(pathSegments.get(0));
        }

        String group = sb.toString();
        GroupChangeRegistry.storeGroup(appContext, sessionId, group);
    }
    
    private boolean tableExists(SQLiteDatabase db, String tableName) {
        String[] fields = new String[] { "name" };
        Cursor cursor = null;
        try {
            // The table name is bound as a parameter here rather than concatenated into the SQL.
            cursor = db.query("sqlite_master", fields,
                    "type = ? AND name = ?", new String[] { "table",
                            tableName }, null, null, null);
            return cursor.moveToFirst();
        } finally {
            DbUtils.closeQuietly(cursor);
        }
    }
    
    private boolean hasDocument(SQLiteDatabase db, String tableName,
            String documentId) {
        
        String[] fields = new String[] { "identifier" };
        Cursor cursor = null;
        try {
            // Quotes inside the table name are doubled so it stays one quoted name
            cursor = db.query("'" + tableName.replace("'", "''") + "'", fields, "identifier = ? ",
                    new String[] { documentId }, null, null, null);
            // True when at least one row has that identifier; a missing table throws
            // SQLiteException, which exists turns into false.
            return cursor.moveToFirst();
        } finally {
            DbUtils.closeQuietly(cursor);
        }
        
    }
    
}
