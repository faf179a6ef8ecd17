package se.lanteno.dynapp.content.local;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseOptions;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ListContentArray;
import se.lanteno.dynapp.content.MapNode;
import se.lanteno.dynapp.sync.GroupChangeRegistry;

/**
 * Handling local data. Queries are URIs where the <code>host</code> names the view to use and
 * the query parameters filter the result.
 * <p>
 * The following parameters are handled specially:
 * <table>
 * <tr><td>identifier</td><td>Returns a single document</td></tr>
 * <tr><td>_limit</td><td>The number of items to return</td></tr>
 * <tr><td>_sort</td><td>Used to sort the result</td></tr>
 * <tr><td>_descending</td><td>True if the sort should be descending</td></tr>
 * </table>
 */
public class LocalContentStore {

    private static final String LOG_TAG = "e";
    /**
     * Set once by getInstance; the static cache helpers use its context and refuse to work before
     * it exists.
     */
    private static LocalContentStore instance = null;
    private final Context context;
    private final SimpleDateFormat dateFormat;
    /**
     * Maps a ContentQuery key to its query, so the options applied when a query is first built
     * stay with that key afterwards.
     */
    private HashMap<String, Query> queryCache = new HashMap<>();
    private Database database;

    private LocalContentStore(Context context, String filePath) {
        this.context = context.getApplicationContext();
        database = openDatabase(filePath);

        // Keeps only one level of revision history per document.
        database.setMaxRevTreeDepth(1);

        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    }

    private void applyQueryOptions(Query query, ContentQuery contentQuery) {
        // An identifier selects one document, so it takes precedence over any _limit.
        if (contentQuery.getIdentifier() != null) {
            query.setLimit(1);

        } else if (contentQuery.getLimit() != null) {
            query.setLimit(contentQuery.getLimit());
        }

        query.setDescending(contentQuery.isDescending());
    }

    private void addAttachments(LocalContent node, Document rev)
            throws CouchbaseLiteException, FileNotFoundException {
        if (node.getChildren().size() > 0) {
            final UnsavedRevision update = rev.getCurrentRevision()
                    .createRevision();
            final List<InputStream> streams = new ArrayList<>();
            try {
            for (LocalBinding child : node.getChildren()) {
                final Object value = child.getValue();
                if (value instanceof String && ((String) value).startsWith("file://")) {
                    String localPath = ((String) value).substring("file://".length());
                    final File attachmentFile = new File(localPath);
                    FileInputStream fis = new FileInputStream(attachmentFile);
                    streams.add(fis);
                    update.setAttachment(child.getName(), child.getContentType(), fis);
                } else if (value instanceof String && ((String) value).startsWith("content")) {
                    final InputStream inputStream = context.getContentResolver().openInputStream(
                            Uri.parse((String) value));
                    streams.add(inputStream);
                    update.setAttachment(child.getName(), child.getContentType(), inputStream);
                }
            }
            // All attachments are written in this one revision, and the streams are closed only
            // after this save.
            update.save();
            } finally {
                // Streams are closed even when opening a later file or saving fails, and close
                // errors are ignored.
                for (InputStream stream : streams) {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Places the data from the {@link InputStream} into the cache dir and returns the path to the file.
     */
    static String cacheAttachment(String key, InputStream inputStream) throws IOException {

        // The cache directory comes from the shared instance's context, so caching fails with
        // IOException until getInstance has run.
        if (instance == null) {

            throw new IOException("No storage enabled, will not cache.");
        }

        final File file = cacheFile(key);

        // An existing file with this key is reused as is and the input stream is left unread.
        if (!file.exists()) {

            FileOutputStream fos = null;
            boolean copied = false;

            try {
                fos = new FileOutputStream(file);
                IoUtils.copy(inputStream, fos);
                copied = true;
            } finally {

                IoUtils.closeQuietly(fos);
                // A partly written file is deleted so that a later call with the same key copies
                // the data again instead of reusing a truncated file.
                if (!copied) {
                    file.delete();
                }
            }
        }

        return "file://" + file.getAbsolutePath();
    }

    /**
     * Deletes all cached files.
     */
    public static void clearCache() {

        // Without an instance there is no context to locate the cache directory, so nothing is
        // deleted.
        if (instance == null) {
            return;
        }

        IoUtils.deleteRecursively(getCacheDir());
    }

    private Database openDatabase(final String filePath) {

        try {
            AndroidContext androidContext = new AndroidContext(context);
            // A null path leaves the default files directory in place.
            if (filePath != null) {
                // Overriding getFilesDir moves the Manager's database files into the given
                // directory.
                androidContext = new AndroidContext(context) {
                    @Override
                    public File getFilesDir() {
                        return new File(filePath);
                    }
                };
            }
            Manager manager = new Manager(androidContext, Manager.DEFAULT_OPTIONS);
            DatabaseOptions options = new DatabaseOptions();
            options.setCreate(true);
            return manager.openDatabase("local-content", options);
        } catch (IOException ex) {
            Log.e(LOG_TAG, "Failed to create a manager to open the local content database.");
        } catch (CouchbaseLiteException ex) {
            Log.e(LOG_TAG, "Failed to open local content database.");
        }
        // Both failures are logged and then turned into this unchecked exception, so callers never
        // receive a null database.
        throw new RuntimeException("Failed to open database for local content.");
    }

    private boolean saveDocument(LocalContent node) {
        Document document;

        // With a uid the document with that id is fetched or created; otherwise a new document
        // gets a generated id.
        if (node.getUid() != null) {
            document = database.getDocument(node.getUid());
        } else {
            document = database.createDocument();
        }

        final Map<String, Object> properties = new HashMap<>();
        final Map<String, Object> values = document.getProperties();
        // Existing properties, including _id and _rev, are kept so that the update applies to the
        // current revision; a new document instead receives its generated id as identifier.
        if (values != null) {
            properties.putAll(values);
        } else {
            properties.put("identifier", document.getId());
        }

        // Node values overwrite merged properties of the same name, while properties absent from
        // the node are kept.
        properties.putAll(node.getValues());

        // Always save the latest date.
        properties.put("lastmodified", dateFormat.format(new Date()));

        try {
            document.putProperties(properties);

            try {
                // A missing attachment file is logged, but the save still counts as successful
                // because the properties were already stored.
                addAttachments(node, document);
            } catch (FileNotFoundException ignored) {
                Log.e(LOG_TAG, "Failed to add attachments, could not find file.");
            }
            return true;
        } catch (CouchbaseLiteException ex) {
            Log.e(LOG_TAG, "Failed to save document with properties: " + node.getValues() + "\n"
                           + "and attachments: " + node.getChildren());

            return false;
        }
    }

    /**
     * Returns the cached query for the content query's key, or builds a view and a query for it
     * and caches the query.
     */
    private Query getLiveQuery(final ContentQuery contentQuery) {

        final Query querySaved = queryCache.get(contentQuery.getKey());
        if (querySaved != null) {
            return querySaved;
        }

        // The view is named by the full URI, so each distinct URI string gets its own index.
        View view = database.getView(contentQuery.getUri());
        view.setDocumentType(contentQuery.getHost());

        Mapper mapper = new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // Every parameter must equal the document property exactly as a string; with
                // type=Building a document whose type is Building passes, while one lacking the
                // property is skipped.
                if (contentQuery.getParams() != null && contentQuery.getParams()
                        .size() > 0) {
                    // Further filters the view
                    for (String parameterName : contentQuery.getParams()
                            .keySet()) {
                        if (!contentQuery.getParams()
                                .get(parameterName)
                                .equals(document.get(parameterName))) {
                            return;
                        }
                    }
                }

                // getSortField falls back to lastmodified, and a document lacking the chosen field
                // is sorted by its lastmodified instead; a document with neither is left out of
                // the index.
                Object sortValue = document.get(contentQuery.getSortField());
                if (sortValue == null) {
                    sortValue = document.get("lastmodified");
                }
                if (sortValue == null) {
                    Log.e(LOG_TAG, "Document has no lastmodified");
                    return;

                } else if (sortValue instanceof String) {
                    // String sort values are emitted as numbers when they parse, so "42" becomes
                    // 42 and "4.5" becomes 4.5 and both sort numerically; other strings are
                    // emitted unchanged.
                    try {
                        sortValue = Long.parseLong((String) sortValue);
                        emitter.emit(sortValue, document);
                    } catch (NumberFormatException e) {
                        try {
                            sortValue = Double.parseDouble((String) sortValue);
                            emitter.emit(sortValue, document);
                        } catch (NumberFormatException e1) {
                            emitter.emit(sortValue, document);
                        }
                    }

                } else {
                    emitter.emit(sortValue, document);
                }
            }
        };

        // Couchbase Lite rebuilds a view's index when its map version string changes, so this
        // string must change whenever the map logic does.
        final String version = "12";
        view.setMap(mapper, version);

        Query query = view.createQuery();
        // Options are applied only here, when the query is first built, and are then reused
        // through the cache.
        applyQueryOptions(query, contentQuery);

        queryCache.put(contentQuery.getKey(), query);

        return query;
    }

    /**
     * Creates the local-content-cache directory under the app cache directory when needed, and
     * requires instance to be set.
     */
    private static File getCacheDir() {

        final File file = new File(instance.context.getCacheDir()
                                           .getPath() + File.separator + "local-content-cache");

        file.mkdirs();

        return file;
    }

    private static File cacheFile(String key) {

        return new File(getCacheDir(), key);
    }

    /**
     * The first caller's context is used and later contexts are ignored; the database opens in the
     * default location.
     */
    public static synchronized LocalContentStore getInstance(Context context) {
        if (instance == null) {
            instance = new LocalContentStore(context, null);
        }
        return instance;
    }

    /**
     * Convenience function for checking if a query results in anything.
     */
    public boolean exists(ContentQuery parameters) {
        try {

            final Query liveQuery = getLiveQuery(parameters);
            final QueryEnumerator entries = liveQuery.run();
            return entries.getCount() > 0;
        } catch (CouchbaseLiteException ex) {
            Log.e(LOG_TAG, "Could not perform createQuery: " + parameters);
        }
        return false;
    }

    /**
     * Deletes the DB.
     */
    public void delete() {

        reopenDatabase(null);
    }

    /**
     * Clears the cache, deletes the database and opens it again, using the file path given if it
     * isn't <code>null</code>.
     */
    public void reopenDatabase(String filePath) {
        try {
            clearCache();
            // The manager is taken before deleting so it can be closed afterwards; openDatabase
            // creates a new one.
            Manager previous = database.getManager();
            database.delete();
            previous.close();
            database = openDatabase(filePath);
            // Cached queries belong to the deleted database's views.
            queryCache.clear();
        } catch (CouchbaseLiteException ex) {
            // If deletion fails, the current database and the cached queries are kept, although
            // the cached files are already gone.
            Log.e(LOG_TAG, "Could not delete database.", ex);
        }
    }

    /**
     * Deletes all data matching the query specified and returns true if it was successful or if
     * there was no data to delete.
     */
    public boolean deleteDocuments(ContentQuery parameters) {

        final List<Document> documents = new ArrayList<>();
        try {

            final Query liveQuery = getLiveQuery(parameters);
            final QueryEnumerator entries = liveQuery.run();
            // Documents are collected before any are deleted, so the query result is fully read
            // first.
            while (entries.hasNext()) {
                documents.add(entries.next().getDocument());
            }
        } catch (CouchbaseLiteException ex) {
            Log.e(LOG_TAG, "Could not perform createQuery: " + parameters);
            return false;
        }

        if (documents.isEmpty()) {
            Log.d(LOG_TAG, "No documents to delete.");
            // No entries to delete. We consider this successful.
            return true;
        }

        boolean deleted = false;
        for (Document document : documents) {
            try {
                document.delete();
                deleted = true;
            } catch (CouchbaseLiteException e) {
                Log.e(LOG_TAG, "Could not perform document deletion.");
                // The first failure stops the loop; documents deleted before it stay deleted and
                // no change is broadcast.
                return false;
            }
        }
        if (deleted) {
            // Deletions are announced by the query host in the second array, while saves announce
            // document types in the first.
            GroupChangeRegistry.broadcastChange(context, null, new String[]{parameters.getHost()});
        }
        return true;
    }

    /**
     * Selects things from the local store. If an identifier is given or the query is limited to
     * one item, only the first matching document is returned. Otherwise all matching documents
     * are returned as a list under <code>items</code>.
     */
    public Object query(ContentQuery parameters) {
        try {
            final Query liveQuery = getLiveQuery(parameters);
            final QueryEnumerator entries = liveQuery.run();
            // The limit read here is the one set when the cached query was built, so _limit=1 also
            // returns a single document; with no rows the code falls through to an empty items
            // list.
            if ((parameters.getIdentifier() != null || liveQuery.getLimit() == 1) && entries.hasNext()) {
                final Document Document = entries.getRow(0).getDocument();
                final Map<String, Object> values = Document.getProperties();
                final SavedRevision attachments = Document.getCurrentRevision();
                // A document without a current revision gets no attachments.
                final List<Attachment> attachmentList = attachments != null ? attachments.getAttachments() : null;
                return new LocalDocumentContent(values, attachmentList);
            }

            final List<ContentNode> children = new ArrayList<>();
            while (entries.hasNext()) {
                final Document Document = entries.next()
                        .getDocument();
                final Map<String, Object> values = Document.getProperties();
                final SavedRevision attachments = Document.getCurrentRevision();
                final List<Attachment> attachmentList = attachments != null ? attachments.getAttachments() : null;
                children.add(new LocalDocumentContent(values, attachmentList));
            }

            // Add to an array node and wrap in a list content.
            final Map<String, Object> values = new HashMap<>();
            // Lists are returned as a MapNode under items, the same shape LazyContent builds for
            // array results.
            values.put("items", new ListContentArray(children));
            return new MapNode(values);
        } catch (CouchbaseLiteException ex) {
            Log.e(LOG_TAG, "Could not perform createQuery: " + parameters);
        }
        // Null means the query could not run.
        return null;
    }

    /**
     * Saves all LocalContents given.
     */
    public boolean saveAll(List<LocalContent> contents) {
        // Types of successfully saved nodes are collected in a set, so each type is broadcast once
        // per call.
        final Set<String> groups = new HashSet<>();

        for (LocalContent node : contents) {
            if (saveDocument(node)) {
                groups.add(node.getType());
            }
        }
        if (groups.size() > 0) {
            GroupChangeRegistry.broadcastChange(context, groups.toArray(new String[groups.size()]), null);
            return true;
        }
        // False means no node was saved, which includes an empty list.
        return false;
    }

    /**
     * Saves the LocalContent given.
     */
    public boolean save(LocalContent content) {

        final boolean saved = saveDocument(content);
        if (saved) {
            GroupChangeRegistry.broadcastChange(context, new String[]{content.getType()}, null);
        }
        return saved;
    }
}
