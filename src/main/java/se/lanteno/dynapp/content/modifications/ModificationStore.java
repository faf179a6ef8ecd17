/*
 * Persists per-item content modifications in a Couchbase Lite database, one document per content
 * type and uid, whose row property holds a JSON string of key to value. initialize creates the
 * singleton and getInstance fetches it; on creation it opens the database and, on a background
 * thread, imports rows from the legacy SQLite store. Writes go through writeValue, which finds the
 * document through a uid view, updates or inserts it, then broadcasts the changed content type
 * through GroupChangeRegistry. Reads use a per-type view to assemble all rows or a single row as
 * JSON.
 */
package se.lanteno.dynapp.content.modifications;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.View;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseOptions;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.sync.GroupChangeRegistry;

public class ModificationStore {
	private static final String TAG = "a";
	private static ModificationStore instance;

	/**
	 * The application context is kept so that the long-lived singleton holds no activity.
	 */
	private final Context context;
	/**
	 * Stays null when opening fails, and in that case the legacy import is skipped.
	 */
	private Database database;

	private ModificationStore(Context context, String multisiteId) {
		this.context = context.getApplicationContext();
		try {
			this.database = openDatabase(multisiteId);
		} catch (IOException e) {
			Log.e(TAG, "Could not open database", e);
		} catch (CouchbaseLiteException couchBaseException) {
			Log.e(TAG, "Could not open database", couchBaseException);
		}
		// The legacy import runs on its own thread once the database is open, and writes
		// through storeValue into this store.
		if (this.database != null) {
			migrateLegacyDatabase();
		}
	}

	/**
	 * The view is limited to documents whose type equals content, and emits each one that has a
	 * string row, keyed by document id, with the whole document as its value.
	 */
	private Query buildDocumentQuery(final String content) {
		View view = database.getView("doc-" + content);
		view.setDocumentType(content);

		Mapper mapper = new Mapper() {
			@Override
			public void map(Map<String, Object> document, Emitter emitter) {
				if (document.get("row") instanceof String) {
					emitter.emit(document.get("_id"), document);
				}
			}
		};

		// Couchbase Lite rebuilds the index when this version string changes, so it must be bumped
		// whenever the map function changes.
		view.setMap(mapper, "3");
		Query query = view.createQuery();
		return query;
	}

	private void insertDocument(String content, String uid, String key, String value) throws CouchbaseLiteException, JSONException {
		// A null value means removal; with no document to remove it from, nothing is created.
		if (value == null) {
			return;
		}

		Map<String, Object> document = new HashMap<>();
		document.put("type", content);
		document.put("uid", uid);

		JSONObject row = new JSONObject();
		row.put(key, value);
		// The row is stored as a serialized JSON string, which is what the views test for and what
		// updateRow parses.
		document.put("row", row.toString());

		database.createDocument().putProperties(document);
	}


	/**
	 * Uses one view per content type and uid pair, emitting the ids of documents of that type that
	 * carry this uid; writeValue takes the first hit.
	 */
	private Query buildIdQuery(final String content, final String uid) {
		View view = database.getView("id-" + content + "?" + uid);
		view.setDocumentType(content);

		Mapper mapper = new Mapper() {
			@Override
			public void map(Map<String, Object> document, Emitter emitter) {
				if (document.get("uid") instanceof String && document.get("uid").equals(uid)) {
					emitter.emit(document.get("_id"), document.get("_id"));
				}
			}
		};

		view.setMap(mapper, "3");
		Query query = view.createQuery();
		return query;
	}

	public static ModificationStore getInstance() {
		// initialize must run before any call here; otherwise this throws.
		if (instance == null) {
			throw new RuntimeException("Content modification store has not been initialized");
		}
		return instance;
	}

	public static synchronized void initialize(Context context) {
		if (instance == null) {
			// A null multisiteId selects the default database name.
			instance = new ModificationStore(context, null);
		}
	}

	private void migrateLegacyDatabase() {
		new Thread(new Runnable() {
			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public void run() {
				SQLiteDatabase legacy = ModificationDatabaseHelper.openExistingDatabase(context);
				if (legacy == null) {
					return;
				}
				Cursor rows = legacy.rawQuery("SELECT * from content_modifications;", null);
				int contentColumn = rows.getColumnIndex("content");
				int uidColumn = rows.getColumnIndex("uid");
				int keyColumn = rows.getColumnIndex("key");
				int valueColumn = rows.getColumnIndex("value");
				boolean complete = true;
				// overwrite is false, so a key already set in the new store keeps its value over
				// the legacy one. Each imported row also broadcasts its content type.
				if (rows.moveToFirst()) do {
					if (!writeValue(
							rows.getString(contentColumn),
							rows.getString(uidColumn),
							rows.getString(keyColumn),
							rows.getString(valueColumn),
							false)) {
						// A single failed row keeps the legacy file, so the whole import is
						// retried on the next start.
						complete = false;
					}
				} while (rows.moveToNext());
				rows.close();
				legacy.close();
				// The legacy file is deleted once every row is imported, so a later start finds
				// nothing and skips it.
				if (complete) {
					SQLiteDatabase.deleteDatabase(ModificationDatabaseHelper.getDatabaseFile(context));
				}
			}
		}).start();
	}

	/**
	 * A fresh Manager is created on every open; reset closes the previous one after deleting its
	 * database.
	 */
	private Database openDatabase(String multisiteId) throws CouchbaseLiteException, IOException {
		Manager factory = new Manager(
				new AndroidContext(context),
				Manager.DEFAULT_OPTIONS);
		DatabaseOptions options = new DatabaseOptions();
		options.setCreate(true);
		// Each site keeps its modifications in a database of its own.
		if (multisiteId != null) {
			return factory.openDatabase("local-modifications-" + multisiteId, options);
		}
		return factory.openDatabase("local-modifications", options);
	}

	private void updateRow(Document document, final String key, final String value, final boolean overwrite)
			throws CouchbaseLiteException, JSONException {
		final String rowData = (String) document.getProperty("row");
		final JSONObject row = new JSONObject(rowData);
		// Without overwrite an existing key is left as it is, which the legacy import relies on.
		if (!overwrite && row.opt(key) != null) {
			return;
		}
		// JSONObject.put with a null value removes the key; for example, row {"title":"A"} with
		// key title and null becomes {}, and the document is then deleted.
		row.put(key, value);
		if (row.length() == 0) {
			document.delete();
			if (!document.isDeleted()) {
				// TODO: Should we handle this?
				Log.e(TAG, "Document not deleted");
			}
			return;
		}
		// The updater replaces only the row property and returns true so that the new revision is
		// saved.
		document.update(new Document.DocumentUpdater() {
			@Override
			public boolean update(UnsavedRevision revision) {
				Map<String, Object> properties = revision.getUserProperties();
				properties.put("row", row.toString());
				revision.setUserProperties(properties);
				return true;
			}
		});
	}

	public void clear() {
		reset(null);
	}

	/**
	 * Deletes the current database and opens the one of the given site, or with a null
	 * multisiteId, as clear() passes, a new empty default database.
	 */
	public void reset(String multisiteId) {
		try {
			// The manager is captured before the delete so it can be closed afterwards, and
			// openDatabase then creates a new one.
			Manager previous = database.getManager();
			database.delete();
			previous.close();
			database = openDatabase(multisiteId);
		} catch (CouchbaseLiteException | IOException error) {
			Log.e(TAG, "Could not delete database.", error);
		}
	}

	public void clearContent(String content) {
		if (content != null) {
			Query query = buildDocumentQuery(content);
			try {
				QueryEnumerator rows = query.run();
				// Every document of this type is deleted, then one change broadcast for the type
				// is sent, even when nothing was found.
				while (rows.hasNext()) {
					String docId = rows.next().getDocumentId();
					Document document = database.getExistingDocument(docId);
					if (document != null) {
						document.delete();
						if (!document.isDeleted()) {
							// TODO: Should we handle this?
							Log.e(TAG, "Document not deleted (Clear whole content)");
						}
					}
				}
				GroupChangeRegistry.broadcastChange(context, new String[] { content }, new String[0]);
			} catch(CouchbaseLiteException e){
				Log.e(TAG,"Failed to delete local modifications",e);
			}
		}
	}

	public se.lanteno.dynapp.content.ContentNode getContent(String content) {
		JSONArray items;
		JSONObject contentNode;
		Query query = buildDocumentQuery(content);
		try {
			QueryEnumerator rows = query.run();
			items = new JSONArray();
			while (rows.hasNext()) {
				// Each row's JSON gains the document uid, giving a result shaped as {"content":
				// content, "items": [row plus uid, ...]}.
				Map<String,Object> value = (Map<String,Object>) rows.next().getValue();
				JSONObject row = new JSONObject((String) value.get("row"));
				row.put("uid",value.get("uid"));
				items.put(row);
			}
			contentNode = new JSONObject();
			contentNode.put("content", content);
			contentNode.put("items", items);
			return new se.lanteno.dynapp.content.JsonNode(contentNode);
		} catch (CouchbaseLiteException couchBaseException) {
			Log.e(TAG, "Failed to run content query", couchBaseException);
		} catch (JSONException jsonException) {
			Log.e(TAG, "Failed to run content query", jsonException);
		}
		// You get here only on exceptions, create empty object
		return new se.lanteno.dynapp.content.JsonNode(new JSONObject());
	}

	/**
	 * Scans the type's documents for the first one whose uid matches and returns its row without
	 * the uid; returns null when none matches or a query or parse error occurs.
	 */
	public JSONObject getRow(String content, String uid) {
		JSONObject row = null;
		Query query = buildDocumentQuery(content);
		try {
			QueryEnumerator rows = query.run();
			while (rows.hasNext()) {
				Map<String,Object> documentFields = (Map<String,Object>) rows.next().getValue();
				Object documentDataFromUid = documentFields.get("uid");
				if (documentDataFromUid instanceof String && documentDataFromUid.equals(uid)){
					Object rowData = documentFields.get("row");
					row = new JSONObject((String) rowData);
					return row;
				}
			}
		} catch (CouchbaseLiteException couchBaseException) {
			Log.e(TAG, "Failed to run content query", couchBaseException);
		} catch (JSONException jsonException) {
			Log.e(TAG, "Failed to run content query", jsonException);
		}
		return row;
	}

	public void setValue(String content, String uid, String key, String value) {
		storeValue(content, uid, key, value, true);
	}

	public void storeValue(String content, String uid, String key, String value, boolean overwrite) {
		writeValue(content, uid, key, value, overwrite);
	}

	/**
	 * synchronized so that the lookup and the following insert cannot interleave with a write from
	 * another thread, such as the migration thread; otherwise both could see no document for a uid
	 * and both insert one.
	 */
	private synchronized boolean writeValue(String content, String uid, String key, String value, boolean overwrite) {
		Query query = buildIdQuery(content, uid);
		try {
			QueryEnumerator rows = query.run();
			if (rows.hasNext()) {
				String docId = rows.next().getDocumentId();
				final Document document = database.getDocument(docId);
				updateRow(document, key, value, overwrite);
			} else {
				insertDocument(content, uid, key, value);
			}
			if (content != null) {
				GroupChangeRegistry.broadcastChange(context, new String[] { content },
						new String[0]);
			}
			// Returns true only when the write and the broadcast went through; the migration uses
			// false to keep the legacy file.
			return true;
		} catch (CouchbaseLiteException couchBaseException) {
			Log.e(TAG, "Could not update local modification", couchBaseException);
		} catch (JSONException jsonException) {
			Log.e(TAG, "Could not update local modification", jsonException);
		}
		return false;
	}
}
