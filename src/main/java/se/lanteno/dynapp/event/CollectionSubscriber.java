/*
 * Runs a legacy JSON action against one item of a content array, chosen by the event's index, then
 * hands the event and that item to a listener. Without a collection, every event is ignored.
 */
package se.lanteno.dynapp.event;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action.ActionBuilder;
import se.lanteno.dynapp.content.ContentArray;

public class CollectionSubscriber implements Subscriber {

    private CollectionListener listener;

    private final String topic;
    private final JSONObject data;
    private final Context context;
    private final ContentArray collection;

    public CollectionSubscriber(Context context, String topic, JSONObject data, ContentArray collection, CollectionListener callback) {
        this.topic = topic;
        this.data = data;
        this.context = context;
        this.collection = collection;
        this.listener = callback;
    }

    /**
     * Throws JSONException when the JSON lacks a "topic" string.
     */
    public static CollectionSubscriber create(Context context, JSONObject json,
                                              ContentArray collection, CollectionListener callback) throws JSONException {
        return new CollectionSubscriber(context, json.getString("topic"), json, collection, callback);
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public void onEvent(Event event) {
        if (collection == null) {
            return;
        }
        // The index picks the item: an event with index 2 acts on the third element, and events
        // built without an index use 0.
        int index = event.getIndex();

        ActionBuilder builder = new ActionBuilder();
        builder.applyLegacyJson(context, data, collection.get(index));
        builder.execute(context);

        // The listener is told only after the action has executed.
        listener.onCollect(event, collection.get(index));
    }

    @Override
    public String toString() {
        return "" + data;
    }
}
