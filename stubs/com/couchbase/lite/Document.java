/*
 * Stand-in for Couchbase Lite 1.x (com.couchbase.lite), whose Android build needs native
 * libraries that do not load on the JVM. Only the members the app calls; documents, revisions,
 * attachments and map views are kept for real in files under the app's files dir.
 */
package com.couchbase.lite;

import java.util.Map;

public class Document {

    public interface DocumentUpdater {
        boolean update(UnsavedRevision newRevision);
    }

    private final Database database;
    private final String id;
    private boolean deleted;

    Document(Database database, String id) {
        this.database = database;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getProperties() {
        return database.read(id);
    }

    public Object getProperty(String key) {
        Map<String, Object> properties = getProperties();
        return properties == null ? null : properties.get(key);
    }

    public SavedRevision getCurrentRevision() {
        Map<String, Object> properties = getProperties();
        return properties == null ? null : new SavedRevision(this, properties);
    }

    public SavedRevision putProperties(Map<String, Object> properties) throws CouchbaseLiteException {
        database.write(id, properties);
        return getCurrentRevision();
    }

    public SavedRevision update(DocumentUpdater updater) throws CouchbaseLiteException {
        SavedRevision current = getCurrentRevision();
        UnsavedRevision revision = current != null ? current.createRevision() : new UnsavedRevision(this, null);
        if (!updater.update(revision)) {
            return null;
        }
        return revision.save();
    }

    public boolean delete() throws CouchbaseLiteException {
        database.remove(id);
        deleted = true;
        return true;
    }

    public boolean isDeleted() {
        return deleted;
    }

    Database getDatabase() {
        return database;
    }
}
