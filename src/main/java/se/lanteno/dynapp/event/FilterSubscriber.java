/*
 * Feeds a filter string to a Filterable's filter on each event. It uses a fixed value resolved at
 * creation or, when none was set, the event's own value.
 */
package se.lanteno.dynapp.event;

import android.content.Context;
import android.widget.Filterable;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;

public class FilterSubscriber implements Subscriber {

    private final Filterable filterable;
    private final String topic;
    private final String value;

    private FilterSubscriber(Filterable filterable, String topic, String value) {
        this.filterable = filterable;
        this.topic = topic;
        this.value = value;
    }

    /**
     * Expects JSON with "topic" and "value" strings, both resolved as bindings against the content
     * node.
     */
    public static FilterSubscriber create(Filterable filterable, Context context, String data, ContentNode view) {
        // Falls back to the raw data as topic when it can't be parsed.
        String topic = data;
        String value;

        try {
            JSONObject json = new JSONObject(data);
            String resolvedTopic = BindingResolver.resolveTextFromString(context, json.getString("topic"), view);
            value = BindingResolver.resolveTextFromString(context, json.getString("value"), view);
            // Assigned only after both lookups succeed, so a missing "value" key also leaves the
            // raw data as the topic.
            topic = resolvedTopic;
        } catch (JSONException ignore) {
            value = null;
        }

        return new FilterSubscriber(filterable, topic, value);
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public void onEvent(Event event) {
        if (event == null) {
            return;
        }

        String _value = value;
        // A null fixed value means the filter follows each event's value.
        if (_value == null) {
            _value = event.getValue();
        }

        filterable.getFilter().filter(_value);
    }
}
