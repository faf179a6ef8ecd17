/*
 * Turns an action's statistics settings into one report to the shared StatisticsTracker. handle
 * parses the action's statistics string as JSON. When that JSON has an "event" key a custom event
 * is reported; otherwise an action report is built. With no usable JSON a report is sent only if
 * the tracker records by default. Every string taken from the JSON is resolved against the
 * action's combined content before use.
 */
package se.lanteno.dynapp.action.statistics;

import android.content.Context;
import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.statistics.StatisticsTracker;
import timber.log.Timber;

public class StatisticsActionHandlerImpl implements StatisticsActionHandler {

    private void recordStatistics (Context context, Action action, JSONObject statsObject, ContentNode dynamicContent) {
        String statsAction = null;
        String parameter = null;
        String title = null;

        if (statsObject != null) {
            statsAction = statsObject.has("action") ? BindingResolver.resolveTextFromString(context, statsObject.optString("action", null), dynamicContent) : null;
            parameter = statsObject.has("parameter") ? BindingResolver.resolveTextFromString(context, statsObject.optString("parameter", null), dynamicContent) : null;
            title = statsObject.has("title") ? BindingResolver.resolveTextFromString(context, statsObject.optString("title", null), dynamicContent) : null;
        }

        // Each of action, parameter and title falls back to the action's own value when missing or
        // resolving to empty, and to the literal text "null" when that is also absent.
        if (TextUtils.isEmpty(statsAction)) {
            statsAction = action.getAction() != null ? action.getAction() : "null";
        }

        if (TextUtils.isEmpty(parameter)) {
            // A non-empty configuration wins over the plain parameter.
            parameter = TextUtils.isEmpty(action.getConfiguration()) ? action.getParameter() : action.getConfiguration();
            parameter = parameter != null ? parameter : "null";
        }

        if (TextUtils.isEmpty(title)) {
            title = action.getTitle() != null ? action.getTitle() : "null";
        }

        StatisticsTracker.INSTANCE.reportAction(statsAction, parameter, title);
    }

    private void recordEvent (Context context, JSONObject statsObject, ContentNode dynamicContent) {
        final JSONObject event = statsObject.optJSONObject("event");
        // An "event" that is not an object or lacks "name" reports nothing and does not fall back
        // to an action report.
        if (event != null && event.has("name")) {
            final String name = event.optString("name");
            final JSONObject parameters = new JSONObject();
            final Iterator<String> keys = event.keys();
            while (keys.hasNext()) {
                final String key = keys.next();

                // Every other key becomes a parameter; for example {"name":"share","item":"x"}
                // reports event "share" with item set to the resolved text of "x".
                if (key.equals("name")) {
                    continue;
                }

                try {
                    parameters.put(key, BindingResolver.resolveTextFromString(context, event.optString(key), dynamicContent));
                } catch (JSONException e) {
                    Timber.w("Could not parse statistics parameter");
                }
            }

            StatisticsTracker.INSTANCE.reportEvent(name, parameters);
        }
    }

    @Override
    public void handle(Context context, Action action) {
        JSONObject statsObject = null;
        if (!TextUtils.isEmpty(action.getStatistics())) {
            try {
                statsObject = new JSONObject(action.getStatistics());
            } catch (final JSONException e) {
                // Invalid JSON is logged and treated like no statistics at all.
                Timber.w("Attempt to record statistics, but it's invalid: %s", action.getStatistics());
            }
        }

        if (statsObject != null ||
                StatisticsTracker.INSTANCE.isRecordDefault()) {
            final ContentNode combinedContent = action.getCombinedContent(context);

            if (statsObject != null && statsObject.has("event")) {
                recordEvent(context, statsObject, combinedContent);
            } else {
                recordStatistics(context, action, statsObject, combinedContent);
            }
        }
    }
}
