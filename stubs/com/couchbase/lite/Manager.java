/*
 * Stand-in for Couchbase Lite 1.x (com.couchbase.lite), whose Android build needs native
 * libraries that do not load on the JVM. Only the members the app calls; documents, revisions,
 * attachments and map views are kept for real in files under the app's files dir.
 */
package com.couchbase.lite;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Manager {
    public static final ManagerOptions DEFAULT_OPTIONS = new ManagerOptions();

    private final File directory;
    private final Map<String, Database> databases = new HashMap<>();

    public Manager(Context context, ManagerOptions options) throws IOException {
        directory = new File(context.getFilesDir(), "cblite");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
    }

    public synchronized Database openDatabase(String name, DatabaseOptions options) throws CouchbaseLiteException {
        Database database = databases.get(name);
        if (database == null || database.isDeleted()) {
            File dir = new File(directory, name);
            if (!dir.isDirectory() && (options == null || !options.isCreate())) {
                throw new CouchbaseLiteException("No database " + name);
            }
            database = new Database(this, dir);
            databases.put(name, database);
        }
        return database;
    }

    /** Forgets the open databases; their files stay. */
    public synchronized void close() {
        databases.clear();
    }
}
