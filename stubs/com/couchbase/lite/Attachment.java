/*
 * Stand-in for Couchbase Lite 1.x (com.couchbase.lite), whose Android build needs native
 * libraries that do not load on the JVM. Only the members the app calls; documents, revisions,
 * attachments and map views are kept for real in files under the app's files dir.
 */
package com.couchbase.lite;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Attachment {
    private final Revision revision;
    private final String name;
    private final String contentType;

    Attachment(Revision revision, String name, String contentType) {
        this.revision = revision;
        this.name = name;
        this.contentType = contentType;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public Revision getRevision() {
        return revision;
    }

    public InputStream getContent() throws CouchbaseLiteException {
        Document document = revision.getDocument();
        try {
            return new FileInputStream(new File(document.getDatabase().attachmentDir(document.getId()), name));
        } catch (IOException e) {
            throw new CouchbaseLiteException(e);
        }
    }
}
