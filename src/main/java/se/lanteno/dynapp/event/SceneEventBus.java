/*
 * Layers a scene bus over the bus returned by EventBus2. It subscribes to that parent with "*", so
 * every parent event is republished locally. Application-scoped events published here go up to the
 * parent and come back through that subscription. Sticky lookups fall back to the parent, and
 * scene-scoped sticky events survive recreation through saveState and the Bundle passed to the
 * constructor.
 */
package se.lanteno.dynapp.event;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides a scene scoped event bus that is subscribed to the application scoped event bus.
 */
public class SceneEventBus extends AbstractEventBus implements Subscriber {

    private EventBus bus;

    public SceneEventBus(Context context, Bundle bundle) {
        bus = EventBus2.Companion.getBus(context);
        bus.subscribe(this, "*");
        if (bundle != null && bundle.containsKey("stateSceneEventBus")) {
            Parcelable[] parcelables = bundle.getParcelableArray("stateSceneEventBus");
            restoreSceneEvents(parcelables);
        }
    }

    private Map<String, Event> getSceneEvents() {
        Map<String, Event> events = new HashMap<>();
        // Application events also land in stickyEvents through onEvent, so only SCENE ones are
        // kept for saving.
        for (Map.Entry<String, Event> entry : stickyEvents.entrySet()) {
            if (entry.getValue().getScope() == Scope.SCENE) {
                events.put(entry.getKey(), entry.getValue());
            }
        }
        return events;
    }

    private boolean hasSceneEvents() {
        return getSceneEvents().size() > 0;
    }

    private Parcelable[] toParcelableArray() {
        Map<String, Event> sceneEvents = getSceneEvents();
        Parcelable[] array = new Parcelable[sceneEvents.size()];
        int i = 0;
        for (Map.Entry<String, Event> entry : sceneEvents.entrySet()) {
            array[i] = entry.getValue();
            i++;
        }
        return array;
    }

    private void restoreSceneEvents(Parcelable[] parcelables) {
        if (parcelables == null) {
            return;
        }
        for (int i = 0; i < parcelables.length; i++) {
            Event event = (Event) parcelables[i];
            // Restored events are stored as sticky without being dispatched, overwriting any entry
            // for the same topic.
            stickyEvents.put(event.getTopic(), event);
        }
    }

    @Override
    public void publish(Event event) {
        // Forward application scoped events to parent.
        if (event.getScope() == Scope.APPLICATION) {
            bus.publish(event);
        } else {
            super.publish(event);
        }
    }

    @Override
    public Event getSticky(String topic) {
        Event event = super.getSticky(topic);
        // Get sticky from parent.
        if (event == null) {
            return bus.getSticky(topic);
        } else {
            return event;
        }
    }

    /**
     * Unsubscribe scene event bus from root event bus.
     */
    public void release() {
        // Until this is called, the parent keeps this bus subscribed and keeps delivering every
        // event to it.
        bus.unsubscribe(this);
    }

    @Override
    public void onEvent(Event event) {
        super.publish(event);
    }

    public void saveState(Bundle bundle) {
        // Writes nothing when there are no scene events, so the restore branch is skipped later.
        if (hasSceneEvents()) {
            bundle.putParcelableArray("stateSceneEventBus", toParcelableArray());
        }
    }
}
