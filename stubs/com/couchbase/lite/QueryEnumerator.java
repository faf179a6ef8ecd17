/*
 * Stand-in for Couchbase Lite 1.x (com.couchbase.lite), whose Android build needs native
 * libraries that do not load on the JVM. Only the members the app calls; documents, revisions,
 * attachments and map views are kept for real in files under the app's files dir.
 */
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;

public class QueryEnumerator implements Iterator<QueryRow> {
    private final List<QueryRow> rows;
    private int next;

    QueryEnumerator(List<QueryRow> rows) {
        this.rows = rows;
    }

    public int getCount() {
        return rows.size();
    }

    public QueryRow getRow(int index) {
        return rows.get(index);
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public QueryRow next() {
        return rows.get(next++);
    }
}
