/*
 * Reads and writes a component's status and value as events on the event bus, under basePath plus
 * "/status" and basePath plus "/value", posted in the given scope. getStatus returns the value of
 * the last event on the status path.
 */
package se.lanteno.dynapp.component;

import android.content.Context;

import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.Scope;

public class StatusStore {
    private final Context context;

    private final String basePath;
    private final Scope store;

    public StatusStore(Context context, Scope store, String basePath) {
        this.context = context;
        this.store = store;
        this.basePath = basePath;
    }

    public String getStatus() {
        se.lanteno.dynapp.event.Event event = EventBus2.Companion.getLastEvent(context, basePath + "/status");
        // Null when no event has been recorded on the status path yet.
        return event != null ? event.getValue() : null;
    }

    public void setStatus(String status) {
        EventBus2.Companion.post(context, new se.lanteno.dynapp.event.Event(store, basePath + "/status",
                status, true));
    }

    public void setValue(String value) {
        EventBus2.Companion.post(context, new se.lanteno.dynapp.event.Event(store, basePath + "/value",
                value, true));
    }
}
