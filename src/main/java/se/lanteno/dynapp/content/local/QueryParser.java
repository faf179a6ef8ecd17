/*
 * Turns a content URI into a ContentQuery: the host names the document type, the reserved
 * parameters _limit, _sort and _descending set query options, and every other parameter becomes an
 * equality filter. The full URI string serves as both the view name and the cache key.
 */
package se.lanteno.dynapp.content.local;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses the query string (i.e. <code>list://buildings?type=Building</code>)
 * into the model.
 */
public class QueryParser {
    public static final String TAG = "g";

    public static ContentQuery parse(String uri) throws InvalidQueryException {

        if (TextUtils.isEmpty(uri)) {

            throw new InvalidQueryException("Invalid parameter, could not resolve URI from parameter: " + uri);
        }

        final Uri nativeUri = Uri.parse(uri);

        if (nativeUri == null) {

            throw new InvalidQueryException("Invalid parameter, could not resolve URI from parameter: " + uri);
        }

        String identifier = null;
        final String reg = nativeUri.getHost();
        Map<String, String> params = new HashMap<>();
        boolean descending = false;
        Integer limit = null;
        String sortField = null;

        for (String name : nativeUri.getQueryParameterNames()) {
            if ("identifier".equals(name)) {
                identifier = nativeUri.getQueryParameter(name);
            }
            if ("_limit".equals(name)) {
                try {
                    limit = Integer.parseInt(nativeUri.getQueryParameter(name));
                } catch (NumberFormatException e) {
                    // A non-numeric _limit is logged and ignored, leaving the limit null.
                    Log.e(TAG, "Could not parse value of parameter _limit", e);
                }
            } else if ("_sort".equals(name)) {
                sortField = nativeUri.getQueryParameter(name);
            } else if ("_descending".equals(name)) {
                // Only true, in any letter case, enables descending; any other text or a missing
                // value gives false.
                descending = Boolean.parseBoolean(nativeUri.getQueryParameter(name));
            } else {
                params.put(name, nativeUri.getQueryParameter(name));
            }
        }
        ContentQuery.Builder builder = ContentQuery.builder();
        builder.setUri(uri);
        builder.setIdentifier(identifier);
        builder.setHost(reg);
        builder.setLimit(limit);
        builder.setSortField(sortField);
        builder.setDescending(descending);
        builder.setParams(params);
        builder.setKey(uri);

        return builder.build();
    }
}
