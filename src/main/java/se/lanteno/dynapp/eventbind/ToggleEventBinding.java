/*
 * Mirrors a checkbox's checked state onto the event bus as "true" or "false", on the topic from
 * its string tag and scoped to this binding's scene id. start attaches the listener and posts the
 * current state, and stop detaches it. Each change is posted through onCheckedChanged without
 * checking the bus's last value.
 */
package se.lanteno.dynapp.eventbind;

import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.IdComponent;
import se.lanteno.dynapp.event.Scope;

public class ToggleEventBinding extends IdComponent implements CompoundButton.OnCheckedChangeListener {

    private AppCompatCheckBox toggle;

    public ToggleEventBinding(AppCompatCheckBox aToggle, int aSceneId) {
        super(aSceneId);
        toggle = aToggle;
    }

    private void publishValue(boolean aChecked) {
        // A checkbox without a string tag publishes nothing.
        if(toggle.getTag() instanceof String) {
            String topic = "event:view/"+ (String) toggle.getTag() + "/value";
            Event e = new Event(Scope.SCENE, topic, String.valueOf(aChecked), true, getSceneId());
            EventBus2.Companion.post(toggle.getContext(), e);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton b, boolean aChecked) {
        publishValue(aChecked);
    }

    @Override
    public void start() {
        toggle.setOnCheckedChangeListener(this);
        publishValue(toggle.isChecked());
    }

    @Override
    public void stop() {
        toggle.setOnCheckedChangeListener(null);
    }
}
