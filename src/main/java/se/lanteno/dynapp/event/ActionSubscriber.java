/*
 * On every event it receives, this subscriber builds and runs an action from the JSON it was
 * created with, against a fixed content node. The event itself is only logged; its value does not
 * reach the action.
 */
package se.lanteno.dynapp.event;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action.ActionBuilder;
import se.lanteno.dynapp.content.ContentNode;
import timber.log.Timber;

public class ActionSubscriber implements Subscriber {

    private final Context context;
    private final String topic;
    private final JSONObject data;
    private final ContentNode content;

    private ActionSubscriber(Context context, String topic, JSONObject data, ContentNode view) {
        this.context = context;
        this.topic = topic;
        this.data = data;
        this.content = view;
    }

    /**
     * The JSON must have a "topic" string, otherwise JSONException is thrown; the whole object is
     * kept as the action definition.
     */
    public static ActionSubscriber create(Context context, JSONObject json, ContentNode view) throws JSONException {
        return new ActionSubscriber(context, json.getString("topic"), json, view);
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public void onEvent(Event event) {
        Timber.d("Handling event: " + event);

        ActionBuilder builder = new ActionBuilder();
        builder.applyJson(context, data, content, false);
        builder.execute(context);
    }

    @Override
    public String toString() {
        return "" + data;
    }
}
