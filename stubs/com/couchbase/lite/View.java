/*
 * Stand-in for Couchbase Lite 1.x (com.couchbase.lite), whose Android build needs native
 * libraries that do not load on the JVM. Only the members the app calls; documents, revisions,
 * attachments and map views are kept for real in files under the app's files dir.
 */
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class View {
    private final Database database;
    private final String name;
    private String documentType;
    private Mapper mapper;

    View(Database database, String name) {
        this.database = database;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public boolean setMap(Mapper mapper, String version) {
        this.mapper = mapper;
        return true;
    }

    public Query createQuery() {
        return new Query(this);
    }

    /** Runs the map function over the live documents (of the document type, if one is set). */
    List<QueryRow> map() {
        final List<QueryRow> rows = new ArrayList<>();
        for (final Map<String, Object> properties : database.all()) {
            if (documentType != null && !documentType.equals(properties.get("type"))) {
                continue;
            }
            mapper.map(properties, new Emitter() {
                @Override
                public void emit(Object key, Object value) {
                    rows.add(new QueryRow(database, (String) properties.get("_id"), key, value));
                }
            });
        }
        return rows;
    }
}
