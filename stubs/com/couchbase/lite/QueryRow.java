/*
 * Stand-in for Couchbase Lite 1.x (com.couchbase.lite), whose Android build needs native
 * libraries that do not load on the JVM. Only the members the app calls; documents, revisions,
 * attachments and map views are kept for real in files under the app's files dir.
 */
package com.couchbase.lite;

public class QueryRow {
    private final Database database;
    private final String documentId;
    private final Object key;
    private final Object value;

    QueryRow(Database database, String documentId, Object key, Object value) {
        this.database = database;
        this.documentId = documentId;
        this.key = key;
        this.value = value;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public String getDocumentId() {
        return documentId;
    }

    public Document getDocument() {
        return database.getDocument(documentId);
    }
}
