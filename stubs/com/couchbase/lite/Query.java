/*
 * Stand-in for Couchbase Lite 1.x (com.couchbase.lite), whose Android build needs native
 * libraries that do not load on the JVM. Only the members the app calls; documents, revisions,
 * attachments and map views are kept for real in files under the app's files dir.
 */
package com.couchbase.lite;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Query {
    private final View view;
    private int limit = Integer.MAX_VALUE;
    private boolean descending;

    Query(View view) {
        this.view = view;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    public void setDescending(boolean descending) {
        this.descending = descending;
    }

    public QueryEnumerator run() throws CouchbaseLiteException {
        List<QueryRow> rows = view.map();
        Comparator<QueryRow> order = new Comparator<QueryRow>() {
            @Override
            public int compare(QueryRow a, QueryRow b) {
                return collate(a.getKey(), b.getKey());
            }
        };
        Collections.sort(rows, descending ? Collections.reverseOrder(order) : order);
        return new QueryEnumerator(rows.subList(0, Math.min(limit, rows.size())));
    }

    /** View collation: null, booleans, numbers, strings, then anything else by its text. */
    static int collate(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) {
            return rank;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        return a == null ? 0 : String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return 1;
        } else if (value instanceof Number) {
            return 2;
        } else if (value instanceof String) {
            return 3;
        }
        return 4;
    }
}
