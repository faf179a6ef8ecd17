/*
 * Stand-in for Couchbase Lite 1.x (com.couchbase.lite), whose Android build needs native
 * libraries that do not load on the JVM. Only the members the app calls; documents, revisions,
 * attachments and map views are kept for real in files under the app's files dir.
 */
package com.couchbase.lite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class UnsavedRevision extends Revision {

    UnsavedRevision(Document document, Map<String, Object> properties) {
        super(document, properties);
    }

    public void setUserProperties(Map<String, Object> userProperties) {
        Map<String, Object> merged = new LinkedHashMap<>();
        // Unlike Couchbase Lite, where the kept "_" keys win, here a "_" key in the given map
        // replaces the kept one, since putAll comes last.
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            if (entry.getKey().startsWith("_")) {
                merged.put(entry.getKey(), entry.getValue());
            }
        }
        merged.putAll(userProperties);
        properties = merged;
    }

    @SuppressWarnings("unchecked")
    public void setAttachment(String name, String contentType, InputStream content) {
        File dir = document.getDatabase().attachmentDir(document.getId());
        dir.mkdirs();
        long length = 0;
        try (InputStream in = content; OutputStream out = new FileOutputStream(new File(dir, name))) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                length += n;
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot store attachment " + name, e);
        }
        Map<String, Object> attachments = properties.get("_attachments") instanceof Map
                ? new LinkedHashMap<>((Map<String, Object>) properties.get("_attachments"))
                : new LinkedHashMap<String, Object>();
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("content_type", contentType);
        meta.put("length", length);
        attachments.put(name, meta);
        properties.put("_attachments", attachments);
    }

    public SavedRevision save() throws CouchbaseLiteException {
        return document.putProperties(properties);
    }
}
