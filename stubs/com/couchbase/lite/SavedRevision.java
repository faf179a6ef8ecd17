/*
 * Stand-in for Couchbase Lite 1.x (com.couchbase.lite), whose Android build needs native
 * libraries that do not load on the JVM. Only the members the app calls; documents, revisions,
 * attachments and map views are kept for real in files under the app's files dir.
 */
package com.couchbase.lite;

import java.util.Map;

public class SavedRevision extends Revision {

    SavedRevision(Document document, Map<String, Object> properties) {
        super(document, properties);
    }

    public UnsavedRevision createRevision() {
        return new UnsavedRevision(document, properties);
    }
}
