/*
 * Stand-in for Couchbase Lite 1.x (com.couchbase.lite), whose Android build needs native
 * libraries that do not load on the JVM. Only the members the app calls; documents, revisions,
 * attachments and map views are kept for real in files under the app's files dir.
 */
package com.couchbase.lite;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Database {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Manager manager;
    private final File directory;
    private final File file;
    private final Map<String, Map<String, Object>> documents;
    private final Map<String, View> views = new HashMap<>();
    private int maxRevTreeDepth;
    private boolean deleted;

    Database(Manager manager, File directory) throws CouchbaseLiteException {
        this.manager = manager;
        this.directory = directory;
        this.file = new File(directory, "documents.json");
        directory.mkdirs();
        try {
            documents = file.exists()
                    ? MAPPER.readValue(file, new TypeReference<LinkedHashMap<String, Map<String, Object>>>() { })
                    : new LinkedHashMap<String, Map<String, Object>>();
        } catch (IOException e) {
            throw new CouchbaseLiteException(e);
        }
    }

    public Manager getManager() {
        return manager;
    }

    /**
     * The depth is stored but nothing reads it, because this stub keeps only each document's
     * latest properties, while Couchbase Lite prunes a kept revision tree to this depth.
     */
    public void setMaxRevTreeDepth(int maxRevTreeDepth) {
        this.maxRevTreeDepth = maxRevTreeDepth;
    }

    public Document createDocument() {
        return new Document(this, UUID.randomUUID().toString());
    }

    public Document getDocument(String id) {
        return new Document(this, id);
    }

    public Document getExistingDocument(String id) {
        return documents.containsKey(id) ? new Document(this, id) : null;
    }

    public synchronized View getView(String name) {
        View view = views.get(name);
        if (view == null) {
            view = new View(this, name);
            views.put(name, view);
        }
        return view;
    }

    public synchronized void delete() throws CouchbaseLiteException {
        documents.clear();
        deleteRecursively(directory);
        deleted = true;
    }

    boolean isDeleted() {
        return deleted;
    }

    synchronized Map<String, Object> read(String id) {
        Map<String, Object> properties = documents.get(id);
        return properties == null ? null : new LinkedHashMap<>(properties);
    }

    synchronized List<Map<String, Object>> all() {
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> properties : documents.values()) {
            all.add(new LinkedHashMap<>(properties));
        }
        return all;
    }

    /**
     * Couchbase Lite rejects a save whose "_rev" is not the current revision with a conflict
     * error, but this stub never checks the "_rev" it is given and always overwrites.
     */
    synchronized String write(String id, Map<String, Object> properties) throws CouchbaseLiteException {
        Map<String, Object> stored = new LinkedHashMap<>(properties);
        Map<String, Object> old = documents.get(id);
        int generation = 1;
        if (old != null && old.get("_rev") instanceof String) {
            generation = Integer.parseInt(((String) old.get("_rev")).split("-")[0]) + 1;
            if (!stored.containsKey("_attachments") && old.containsKey("_attachments")) {
                stored.put("_attachments", old.get("_attachments"));
            }
        }
        String revision = generation + "-" + UUID.randomUUID().toString().replace("-", "");
        stored.put("_id", id);
        stored.put("_rev", revision);
        documents.put(id, stored);
        save();
        return revision;
    }

    synchronized void remove(String id) throws CouchbaseLiteException {
        documents.remove(id);
        deleteRecursively(attachmentDir(id));
        save();
    }

    File attachmentDir(String id) {
        return new File(new File(directory, "attachments"), id.replace('/', '_'));
    }

    private void save() throws CouchbaseLiteException {
        try {
            directory.mkdirs();
            MAPPER.writeValue(file, documents);
        } catch (IOException e) {
            throw new CouchbaseLiteException(e);
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
