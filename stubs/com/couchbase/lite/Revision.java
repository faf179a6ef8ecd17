/*
 * Stand-in for Couchbase Lite 1.x (com.couchbase.lite), whose Android build needs native
 * libraries that do not load on the JVM. Only the members the app calls; documents, revisions,
 * attachments and map views are kept for real in files under the app's files dir.
 */
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Revision {
    protected final Document document;
    protected Map<String, Object> properties;

    Revision(Document document, Map<String, Object> properties) {
        this.document = document;
        this.properties = properties == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<>(properties);
    }

    public String getId() {
        return (String) properties.get("_rev");
    }

    public Document getDocument() {
        return document;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Map<String, Object> getUserProperties() {
        Map<String, Object> user = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            if (!entry.getKey().startsWith("_")) {
                user.put(entry.getKey(), entry.getValue());
            }
        }
        return user;
    }

    @SuppressWarnings("unchecked")
    public List<Attachment> getAttachments() {
        List<Attachment> attachments = new ArrayList<>();
        Object stored = properties.get("_attachments");
        if (stored instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) stored).entrySet()) {
                Map<String, Object> meta = (Map<String, Object>) entry.getValue();
                attachments.add(new Attachment(this, entry.getKey(), (String) meta.get("content_type")));
            }
        }
        return attachments;
    }
}
