/*
 * Formats a date range. The start and end values are looked up by key path and parsed with the
 * input format. Each is then rendered with the output format and joined as start - end, with
 * formats taken from DateFormats in the default locale.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.util.Log;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.CollectionUtils;

public class TimeIntervalSource implements SourceResolver {

    private static final String TAG = "g0";

    @Override
    public Set<String> resolveKeys(BindingResolver caller, JSONObject source, ContentNode content, String path) {
        try {
            // All four entries are reported as keys, including both format strings; if any entry
            // is missing the set is empty.
            return CollectionUtils.setOf(new String[]{
                    source.getString("startvalue"),
                    source.getString("endvalue"),
                    source.getString("informat"),
                    source.getString("outformat")});
        } catch (JSONException e) {
            return Collections.emptySet();
        }
    }

    @Override
    public Object resolve(Context ctx, BindingResolver caller, JSONObject source, ContentNode content, String path) {
        // The result stays empty unless every step below succeeds.
        String dateStr = "";
        try {
            String startKey = source.getString("startvalue");
            startKey = ValueResolver.resolveString(ctx, content, startKey);
            String endKey = source.getString("endvalue");
            endKey = ValueResolver.resolveString(ctx, content, endKey);
            String inputFormat = source.getString("informat");
            DateFormat startFormat = DateFormats.getFormat(inputFormat);
            Date start = startFormat.parse(startKey);
            // Both ends are parsed with the same input format.
            Date end = startFormat.parse(endKey);
            String outputFormat = source.getString("outformat");
            DateFormat outFormat = DateFormats.getFormat(outputFormat);
            dateStr = outFormat.format(start) + " - " + outFormat.format(end);
        } catch (Exception e) {
            // Any failure, such as a missing entry, unparsable text or a null looked-up value, is
            // logged at debug level and returns the empty string.
            Log.d(TAG, "Could not parse date.", e);
        }
        return dateStr;
    }

    @Override
    public String type() {
        return "timeinterval";
    }

}
