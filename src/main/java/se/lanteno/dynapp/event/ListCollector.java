/*
 * Keeps a private JSON copy of a content list. Each time a view value is collected for an item, it
 * writes that value into the item and posts the whole list as a sticky scene event. Edits
 * accumulate in the same copy, so each post carries every value collected so far.
 */
package se.lanteno.dynapp.event;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;

/**
 * Collects view values into a copy of a content list and publishes the updated list
 * as a sticky scene event.
 */
public class ListCollector implements CollectionListener {

    private static final String TAG = "c";
    protected final Context context;
    protected final String eventKey;
    protected JSONArray list;

    public ListCollector(Context context, String viewName, ContentArray contentArray) throws JSONException {
        if (contentArray != null) {
            // Copied through a JSON string so edits never reach the source array; a null array
            // leaves the list null and disables collecting.
            list = new JSONArray(contentArray.toJsonArray().toString());
        }
        this.eventKey = buildEventKey(viewName);
        this.context = context;
    }

    @Override
    public void onCollect(Event event, ContentNode view) {
        String viewName = extractViewId(event.getTopic());
        if (viewName != null && list != null) {
            try {
                // An index beyond the list throws JSONException, which is logged, and nothing is
                // posted.
                JSONObject listItem = list.getJSONObject(event.getIndex());
                listItem.put(viewName, event.getValue());
                Event stickyEvent = new Event(Scope.SCENE, eventKey, list.toString(), true);
                EventBus2.Companion.post(context, stickyEvent);
            } catch (JSONException e) {
                Log.e(TAG, "Could not read content list, collection event not sent", e);
            }
        }
    }

    /**
     * Extracts the name of the collected view from event topic. For example:
     * topic "event:view/search_field/value" should return "search_field".
     */
    protected String extractViewId(String key) {
        // Splits on colons and slashes; a topic with fewer than three parts yields null.
        String[] parts = key.split("[:/]");
        if (parts.length > 2 && "event".equals(parts[0]) && "view".equals(parts[1])) {
            return parts[2];
        }
        return null;
    }

    protected String buildEventKey(String viewId) {
        return "event:view/" + viewId + "/value";
    }
}
