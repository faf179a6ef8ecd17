/*
 * Stand-in for Couchbase Lite 1.x (com.couchbase.lite), whose Android build needs native
 * libraries that do not load on the JVM. Only the members the app calls; documents, revisions,
 * attachments and map views are kept for real in files under the app's files dir.
 */
package com.couchbase.lite;

public class DatabaseOptions {
    private boolean create;

    public void setCreate(boolean create) {
        this.create = create;
    }

    public boolean isCreate() {
        return create;
    }
}
