/*
 * Mirrors a switch's checked state onto the event bus as "true" or "false". The topic comes from
 * the view's string tag, and the scene id comes from the IdComponent base. start attaches the
 * listener and posts the current state once, onCheckedChanged posts later changes, and stop
 * detaches the listener. A post is skipped when the bus's last event on that topic already carries
 * the same value.
 */
package se.lanteno.dynapp.eventbind;

import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.IdComponent;
import se.lanteno.dynapp.event.Scope;

public class CheckBoxEventBinding extends IdComponent implements CompoundButton.OnCheckedChangeListener
{
    private SwitchCompat checkBox;

    public CheckBoxEventBinding(SwitchCompat aCheckBox, int aSceneId)
    {
        super(aSceneId);
        checkBox = aCheckBox;
    }

    private void publishValue(boolean aChecked)
    {
        if(checkBox.getTag() instanceof String) {
            String topic = "event:view/"+(String) checkBox.getTag()+"/value";
            EventBus2.Companion eventHub = EventBus2.Companion;
            Event stickyEvent = eventHub.getLastEvent(checkBox.getContext(), topic);
            // Example: if the last event holds "true" and the switch is still checked, nothing is
            // posted. With no last event on the topic, the value is always posted.
            if(stickyEvent == null || !stickyEvent.getValue().equals(String.valueOf(aChecked))) {
                eventHub.post(checkBox.getContext(), new Event(Scope.SCENE, topic, String.valueOf(aChecked), true, getSceneId()));
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton aCheckBox, boolean aChecked) {
        publishValue(aChecked);
    }

    @Override
    public void start() {
        checkBox.setOnCheckedChangeListener(this);
        publishValue(checkBox.isChecked());
    }

    @Override
    public void stop() {
        checkBox.setOnCheckedChangeListener(null);
    }
}
