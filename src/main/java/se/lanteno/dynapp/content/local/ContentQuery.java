/*
 * Immutable query description built by QueryParser and used by LocalContentStore; an instance can
 * only be created through Builder, whose build step rejects a missing key. Optional fields stay
 * null when not set, while the sort field falls back to lastmodified and the order to ascending.
 */
package se.lanteno.dynapp.content.local;

import java.util.Map;

/**
 * Models for a query.
 */
public class ContentQuery {
    private final String uri;
    private final String identifier;
    private final String host;
    private final Integer limit;
    /**
     * Holds the caller's map as given; LocalContentStore requires every entry to equal a document
     * property exactly.
     */
    private final Map<String, String> params;
    /**
     * Identifies the cached query in LocalContentStore, so queries with the same key share one
     * built query and its options.
     */
    private final String key;
    private String sortField;
    private boolean descending;

    private ContentQuery(Builder builder) {
        uri = builder.uri;
        identifier = builder.identifier;
        host = builder.host;
        limit = builder.limit;
        params = builder.params;
        sortField = builder.sortField;
        descending = builder.descending;
        key = builder.key;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Integer getLimit() {
        return limit;
    }

    public String getKey() {
        return key;
    }

    public String getSortField() {
        // lastmodified is the property LocalContentStore stamps on every document it saves, so
        // saved documents always carry this sort key.
        return sortField == null ? "lastmodified"
                : sortField;
    }

    public String getHost() {
        return host;
    }

    public String getUri() {
        return uri;
    }

    public static final class Builder {
        private String uri;
        private String identifier;
        private String host;
        private Integer limit;
        private Map<String, String> params;
        private String sortField;
        private boolean descending;
        private String key;

        private Builder() {
        }

        public ContentQuery build() {
            // The key is the only mandatory field, because without it the query could not be
            // cached by key.
            if (key == null) {
                throw new RuntimeException("No query id");
            }
            return new ContentQuery(this);
        }

        public Builder setParams(Map<String, String> val) {
            params = val;
            return this;
        }

        public Builder setDescending(boolean val) {
            descending = val;
            return this;
        }

        public Builder setIdentifier(String val) {
            identifier = val;
            return this;
        }

        public Builder setLimit(Integer val) {
            limit = val;
            return this;
        }

        public Builder setKey(String val) {
            key = val;
            return this;
        }

        public Builder setSortField(String val) {
            sortField = val;
            return this;
        }

        public Builder setHost(String val) {
            host = val;
            return this;
        }

        public Builder setUri(String val) {
            uri = val;
            return this;
        }
    }

    public boolean isDescending() {
        return descending;
    }
}
