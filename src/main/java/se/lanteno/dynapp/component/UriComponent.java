/*
 * Base for components driven by a Uri. The request id comes from the "requestid" query parameter
 * and is "0" when the Uri is null or the parameter is empty. Typed readers return the query
 * parameter parsed as a number or boolean; the numeric readers fall back to the given default, or
 * to null for the optional variants, when the parameter is missing, empty or unparsable, logging a
 * parse failure.
 */
package se.lanteno.dynapp.component;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public abstract class UriComponent {
    private static final String logTag = "b";

    private final String requestId;

    /**
     * The constructor accepts null, but every reader and getLastSegment call methods on it, so
     * they need a non-null Uri.
     */
    protected final Uri uri;

    protected UriComponent(Uri u) {
        uri = u;
        requestId = extractRequestId(uri);
    }

    private static String extractRequestId(Uri u) {
        if (u == null) {
            return "0";
        }

        final String rid = u.getQueryParameter("requestid");

        if (!TextUtils.isEmpty(rid)) {
            return rid;
        }

        return "0";
    }

    /**
     * parseBoolean accepts "true" in any case and returns false for any other non-empty text, so
     * "yes" yields false rather than the fallback; only a missing or empty parameter gives the
     * fallback.
     */
    protected boolean getBoolean(final String key, boolean fallback) {
        final String value = uri.getQueryParameter(key);

        if (!TextUtils.isEmpty(value)) {
            try {
                return Boolean.parseBoolean(value);
            } catch (NumberFormatException e) {
                Log.e(logTag, "Invalid accuracy", e);
            }
        }

        return fallback;
    }


    /**
     * For example "requestid=7&x=1.5" gives 1.5 for "x"; "x=abc" logs and returns the fallback.
     */
    protected double getDouble(final String key, double fallback) {
        final String value = uri.getQueryParameter(key);

        if (!TextUtils.isEmpty(value)) {
            try {
                return Double.parseDouble(value);
            } catch (NumberFormatException e) {
                Log.e(logTag, "Invalid accuracy", e);
            }
        }

        return fallback;
    }

    /**
     * Returns a boxed value so callers can tell an absent or unparsable parameter, given as null,
     * from any real number.
     */
    protected Double getOptionalDouble(final String key) {
        final String value = uri.getQueryParameter(key);

        if (!TextUtils.isEmpty(value)) {
            try {
                return Double.parseDouble(value);
            } catch (NumberFormatException e) {
                Log.e(logTag, "Invalid accuracy", e);
            }
        }

        return null;
    }

    /**
     * A value beyond int range, such as "2147483648", fails to parse and returns the fallback.
     */
    protected int getInt(final String key, int fallback) {
        final String value = uri.getQueryParameter(key);

        if (!TextUtils.isEmpty(value)) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Log.e(logTag, "Invalid accuracy", e);
            }
        }

        return fallback;
    }

    /**
     * Null marks a parameter that is absent, empty or not a valid int.
     */
    protected Integer getOptionalInteger(final String key) {
        final String value = uri.getQueryParameter(key);

        if (!TextUtils.isEmpty(value)) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Log.e(logTag, "Invalid accuracy", e);
            }
        }

        return null;
    }

    /**
     * Accepts the full long range; out-of-range or non-numeric text returns the fallback.
     */
    protected long getLong(final String key, long fallback) {
        final String value = uri.getQueryParameter(key);

        if (!TextUtils.isEmpty(value)) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                Log.e(logTag, "Invalid accuracy", e);
            }
        }

        return fallback;
    }

    /**
     * For a Uri whose path is "/a/b" this gives "b".
     */
    public String getLastSegment() {
        return uri.getLastPathSegment();
    }

    public String getRequestId() {
        return requestId;
    }
}
