/*
 * Publishes a ToggleContainer's toggled state as "true" or "false" on the topic built from the
 * view's tag, with SCENE scope and this binding's scene id. start registers as listener and posts
 * the current state at once, so subscribers get a value before any interaction. onToggled forwards
 * each change and stop removes the listener. Every change is posted, without comparing against the
 * bus's last value.
 */
package se.lanteno.dynapp.eventbind;

import android.app.Activity;

import se.lanteno.dynapp.cell.dynamic.layouts.ToggleContainer;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.IdComponent;
import se.lanteno.dynapp.event.Scope;
import se.lanteno.dynapp.util.UrlUtils;

public class CustomToggleEventBinding extends IdComponent implements ToggleContainer.ToggleListener
{
    private final ToggleContainer dynamicView;

    public CustomToggleEventBinding(ToggleContainer aToggleContainer, int aSceneId)
    {
        super(aSceneId);
        dynamicView = aToggleContainer;
    }

    private void publishValue(boolean aToggled) {
        // The post uses the activity found from the view rather than the view's own context. This
        // lookup runs even when the tag is not a string and nothing will be posted.
        Activity activity = UrlUtils.findActivity(dynamicView);
        if(dynamicView.getTag() instanceof String) {
            String topic = "event:view/"+(String) dynamicView.getTag()+"/value";
            Event lEvent = new Event(Scope.SCENE, topic, String.valueOf(aToggled), true, getSceneId());
            EventBus2.Companion.post(activity, lEvent);
        }
    }

    @Override
    public void onToggled(boolean aToggled) {
        publishValue(aToggled);
    }

    @Override
    public void start() {
        dynamicView.addListener(this);
        publishValue(dynamicView.isToggled());
    }

    @Override
    public void stop()
    {
        dynamicView.removeListener(this);
    }
}
