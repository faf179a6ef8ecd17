package se.lanteno.dynapp.content.modifications;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import e.b.a.f0;
import e.b.a.h_2;
import e.b.a.j0;
import e.b.a.j_2;
import e.b.a.k_2;
import e.b.a.m_2;
import e.b.a.o;
import e.b.a.p;
import e.b.a.r;
import e.b.a.u;
import e.b.a.v;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.sync.GroupChangeRegistry;

/**
 * Singleton store. initialize() must run before getInstance(), which throws otherwise.
 */
public class ModificationStore {
	private static final String TAG = "a";
	private static ModificationStore instance;

	private final Context context;
	private j_2 database;

	private ModificationStore(Context context, String multisiteId) {
		this.context = context.getApplicationContext();
		// Open failures are only logged, so database can stay unset after construction.
		try {
			this.database = openDatabase(multisiteId);
		} catch (IOException e) {
			Log.e(TAG, "Could not open database", e);
		} catch (h_2 certicomException) {
			Log.e(TAG, "Could not open database", certicomException);
		}
		// The legacy import runs on its own thread once the open attempt is done, and writes
		// through storeValue into this store.
		migrateLegacyDatabase();
	}

	/**
	 * The view name is built from content, e.g. "doc-orders". Only documents whose "row" is a
	 * String are emitted, keyed by _id, with the whole document as value.
	 */
	private u buildDocumentQuery(final String content) {
		j0 view = database.R("doc-" + content);
		view.m(content);

		r mapper = new r() {
			@Override
			public void a(Map<String, Object> document, o emitter) {
				if (document.get("row") instanceof String) {
					emitter.a(document.get("_id"), document);
				}
			}
		};

		view.n(mapper, "3");
		u query = view.e();
		return query;
	}

	/**
	 * A null value writes nothing. Otherwise one document is created for (content, uid), with the
	 * row kept as a JSON string, e.g. key "title", value "x" gives row {"title":"x"}.
	 */
	private void insertDocument(String content, String uid, String key, String value) throws h_2, JSONException {
		if (value == null) {
			return;
		}

		Map<String, Object> document = new HashMap<>();
		document.put("type", content);
		document.put("uid", uid);

		JSONObject row = new JSONObject();
		row.put(key, value);
		document.put("row", row.toString());

		database.n().q(document);
	}


	/**
	 * The view name includes the uid, e.g. "id-orders?42". Only the _id of documents with that uid
	 * is emitted.
	 */
	private u buildIdQuery(final String content, final String uid) {
		j0 view = database.R("id-" + content + "?" + uid);
		view.m(content);

		r mapper = new r() {
			@Override
			public void a(Map<String, Object> document, o emitter) {
				if (document.get("uid") instanceof String && document.get("uid").equals(uid)) {
					emitter.a(document.get("_id"), document.get("_id"));
				}
			}
		};

		view.n(mapper, "3");
		u query = view.e();
		return query;
	}

	public static ModificationStore getInstance() {
		if (instance == null) {
			throw new RuntimeException("Content modification store has not been initialized");
		}
		return instance;
	}

	/**
	 * Calls after the first are ignored, so the first context is kept. The store always opens with
	 * a null multisiteId here.
	 */
	public static synchronized void initialize(Context context) {
		if (instance == null) {
			instance = new ModificationStore(context, null);
		}
	}

	private void migrateLegacyDatabase() {
		new Thread(new Runnable() {
			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public void run() {
				SQLiteDatabase legacy = ModificationDatabaseHelper.openExistingDatabase(context);
				// Null means there is no legacy file or it could not be opened, so there is
				// nothing to import.
				if (legacy == null) {
					return;
				}
				Cursor rows = legacy.rawQuery("SELECT * from content_modifications;", null);
				int contentColumn = rows.getColumnIndex("content");
				int uidColumn = rows.getColumnIndex("uid");
				int keyColumn = rows.getColumnIndex("key");
				int valueColumn = rows.getColumnIndex("value");
				// Rows are imported with overwrite false, so values set in the new store before
				// the import finishes are kept.
				if (rows.moveToFirst()) do {
					storeValue(
							rows.getString(contentColumn),
							rows.getString(uidColumn),
							rows.getString(keyColumn),
							rows.getString(valueColumn),
							false);
				} while (rows.moveToNext());
				legacy.close();
				// The legacy file is deleted after the import, so a later start finds nothing and
				// skips it.
				SQLiteDatabase.deleteDatabase(ModificationDatabaseHelper.getDatabaseFile(context));
			}
		}).start();
	}

	private j_2 openDatabase(String multisiteId) throws h_2, IOException {
		p factory = new p(
				new e.b.a.k0.a(context),
				p.i);
		k_2 options = new k_2();
		options.d(true);
		if (multisiteId != null) {
			options.e(multisiteId);
		}
		return factory.n("local-modifications", options);
	}

	/**
	 * With overwrite false, a key already present in the row is left unchanged.
	 */
	private void updateRow(m_2 document, final String key, final String value, final boolean overwrite)
			throws h_2, JSONException {
		final String rowData = (String) document.j("row");
		final JSONObject row = new JSONObject(rowData);
		if (!overwrite && row.opt(key) != null) {
			return;
		}
		// JSONObject.put with a null value removes the key. When that empties the row, e.g.
		// {"a":"1"} with a = null, the whole document is deleted instead of updated.
		row.put(key, value);
		if (row.length() == 0) {
			document.b();
			if (!document.m()) {
				// TODO: Should we handle this?
				Log.e(TAG, "Document not deleted");
			}
			return;
		}
		// Copies the current revision's properties and replaces only "row".
		document.u(new m_2.c_2() {
			@Override
			public boolean a(f0 revision) {
				Map<String, Object> properties = revision.f();
				properties.put("row", row.toString());
				revision.n(properties);
				return true;
			}
		});
	}

	public void clear() {
		reset(null);
	}

	/**
	 * Deletes the current database and opens an empty one. clear() does the same with a null
	 * multisiteId.
	 */
	public void reset(String multisiteId) {
		try {
			database.q();
			database = openDatabase(multisiteId);
		} catch (h_2 | IOException error) {
			Log.e(TAG, "Could not delete database.", error);
		}
	}

	public void clearContent(String content) {
		if (content != null) {
			u query = buildDocumentQuery(content);
			try {
				v rows = query.p();
				while (rows.hasNext()) {
					String docId = rows.next().c();
					m_2 document = database.G(docId);
					if (document != null) {
						document.b();
						if (!document.m()) {
							// TODO: Should we handle this?
							Log.e(TAG, "Document not deleted (Clear whole content)");
						}
					}
				}
				// Listeners are notified even when some deletions were only logged as failed.
				GroupChangeRegistry.broadcastChange(context, new String[] { content }, new String[0]);
			} catch(h_2 e){
				Log.e(TAG,"Failed to delete local modifications",e);
			}
		}
	}

	/**
	 * Returns {"content": content, "items": [...]}, where each item is a stored row with its "uid"
	 * added. On failure it returns an empty object, never null.
	 */
	public se.lanteno.dynapp.content.ContentNode getContent(String content) {
		JSONArray items;
		JSONObject contentNode;
		u query = buildDocumentQuery(content);
		try {
			v rows = query.p();
			items = new JSONArray();
			while (rows.hasNext()) {
				Map<String,Object> value = (Map<String,Object>) rows.next().h();
				JSONObject row = new JSONObject((String) value.get("row"));
				row.put("uid",value.get("uid"));
				items.put(row);
			}
			contentNode = new JSONObject();
			contentNode.put("content", content);
			contentNode.put("items", items);
			return new se.lanteno.dynapp.content.JsonNode(contentNode);
		} catch (h_2 couchBaseException) {
			Log.e(TAG, "Failed to run content query", couchBaseException);
		} catch (JSONException jsonException) {
			Log.e(TAG, "Failed to run content query", jsonException);
		}
		// You get here only on exceptions, create empty object
		return new se.lanteno.dynapp.content.JsonNode(new JSONObject());
	}

	/**
	 * Scans every document of the content in turn. Returns null when no uid matches or the query
	 * fails.
	 */
	public JSONObject getRow(String content, String uid) {
		JSONObject row = null;
		u query = buildDocumentQuery(content);
		try {
			v rows = query.p();
			while (rows.hasNext()) {
				Map<String,Object> documentFields = (Map<String,Object>) rows.next().h();
				Object documentDataFromUid = documentFields.get("uid");
				if (documentDataFromUid instanceof String && documentDataFromUid.equals(uid)){
					Object rowData = documentFields.get("row");
					row = new JSONObject((String) rowData);
					return row;
				}
			}
		} catch (h_2 couchBaseException) {
			Log.e(TAG, "Failed to run content query", couchBaseException);
		} catch (JSONException jsonException) {
			Log.e(TAG, "Failed to run content query", jsonException);
		}
		return row;
	}

	public void setValue(String content, String uid, String key, String value) {
		storeValue(content, uid, key, value, true);
	}

	/**
	 * Updates the row for (content, uid) if one exists, otherwise creates it. A change is
	 * broadcast only when content is non-null.
	 */
	public void storeValue(String content, String uid, String key, String value, boolean overwrite) {
		u query = buildIdQuery(content, uid);
		try {
			v rows = query.p();
			if (rows.hasNext()) {
				String docId = rows.next().c();
				final m_2 document = database.D(docId);
				updateRow(document, key, value, overwrite);
			} else {
				insertDocument(content, uid, key, value);
			}
			if (content != null) {
				GroupChangeRegistry.broadcastChange(context, new String[] { content },
						new String[0]);
			}
		} catch (h_2 couchBaseException) {
			Log.e(TAG, "Could not update local modification", couchBaseException);
		} catch (JSONException jsonException) {
			Log.e(TAG, "Could not update local modification", jsonException);
		}
	}
}
