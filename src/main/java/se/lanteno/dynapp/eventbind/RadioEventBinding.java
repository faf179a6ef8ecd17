/*
 * Coordinates radio-style GroupedView cells that share a group name; each cell both posts to and
 * subscribes to one topic built from that group. A cell that becomes checked posts its own string
 * tag as the value. Each subscribed cell then unchecks itself unless the value matches its tag and
 * the event carries its scene id. start attaches the listener and the subscription, then posts the
 * cell's state if it is checked.
 */
package se.lanteno.dynapp.eventbind;

import android.widget.CompoundButton;

import se.lanteno.dynapp.cell.dynamic.camera.GroupedView;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.IdComponent;
import se.lanteno.dynapp.event.Scope;
import se.lanteno.dynapp.event.Subscriber;

public class RadioEventBinding extends IdComponent implements CompoundButton.OnCheckedChangeListener, Subscriber {

    private GroupedView cell;

    public RadioEventBinding(GroupedView aCell, int aSceneId) {
        super(aSceneId);
        cell = aCell;
    }

    private String valueKey() {
        return "event:view/"+cell.getGroup() + "/value";
    }

    /**
     * Only a checked cell posts, and unchecking posts nothing, so the topic keeps naming the tag
     * of the last checked cell.
     */
    private void publishChecked(CompoundButton aCell, boolean aChecked) {
        if(aChecked && aCell.getTag() instanceof String) {
            String value = (String) aCell.getTag();
            EventBus2.Companion.post(aCell.getContext(), new Event(Scope.SCENE, valueKey(), value, true, getSceneId()));
        }
    }

    @Override
    public void onEvent(Event aEvent) {
        // Example: cells tagged "a" and "b" share a group. Checking "b" posts "b", and cell "a",
        // if checked, sees "b" differ from "a" and unchecks. An event whose index differs from
        // this scene id also unchecks the cell, even if the tag matches.
        if(cell.isChecked() &&
                cell.getTag() instanceof String &&
                (!((String)cell.getTag()).equals(aEvent.getValue()) || getSceneId() != aEvent.getIndex())) {
            cell.setChecked(false);
            // Skips the state-change animation so the cell shows unchecked at once.
            cell.jumpDrawablesToCurrentState();
        }
        cell.invalidate();
    }

    @Override
    public void onCheckedChanged(CompoundButton aCell, boolean aChecked) {
        publishChecked(aCell, aChecked);
    }

    @Override
    public void start() {
        cell.setOnCheckedChangeListener(this);
        EventBus2.Companion.subscribe(cell.getContext(), this, valueKey());
        publishChecked(cell, cell.isChecked());
    }

    @Override
    public void stop() {
        cell.setOnCheckedChangeListener(null);
        EventBus2.Companion.unsubscribe(cell.getContext(), this);
    }
}
