/*
 * Forwards values reported by a DynamicView to the event bus, on the topic built from the tag of
 * the Android view it wraps. start installs this binding as the cell's value listener and stop
 * passes null to clear it. Nothing is posted on start; only values the cell reports are posted.
 */
package se.lanteno.dynapp.eventbind;

import se.lanteno.dynapp.cell.dynamic.DynamicView;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.IdComponent;
import se.lanteno.dynapp.event.Scope;

public class ValueEventBinding extends IdComponent implements ValueUpdateListener {

    private DynamicView cell;

    public ValueEventBinding(DynamicView aCell, int aSceneId) {
        super(aSceneId);
        cell = aCell;
    }

    private void publishValue(String aValue)
    {
        // The tag and the context both come from the view returned by getView, not from the
        // DynamicView itself.
        if(cell.getView().getTag() instanceof String) {
            String topic = "event:view/"+(String) cell.getView().getTag()+"/value";
            Event eventToPublish = new Event(Scope.SCENE, topic, aValue, true, getSceneId());
            EventBus2.Companion.post(cell.getView().getContext(), eventToPublish);
        }
    }

    @Override
    public void onValueUpdated(String aValue) {
        publishValue(aValue);
    }

    @Override
    public void start() {
        cell.setValueUpdatedListener(this);
    }

    @Override
    public void stop()
    {
        cell.setValueUpdatedListener(null);
    }
}
