package se.lanteno.dynapp.actions;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import se.lanteno.dynapp.Environment;
import se.lanteno.dynapp.event.EventBus2;

/**
 * root.json's "eventlisteners": actions run on events of the app bus. One test only: the sync
 * group registry that reloads the listeners once the data is unpacked is process-wide, so it
 * keeps the first test's application.
 */
@RunWith(RobolectricTestRunner.class)
public class EventListenerTest {

    @Test
    public void listenersRunOnAppStateAndOnPostedEvents() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activity submenu = ActionsApp.submenu();
        // AppStateMonitor announced the app in the foreground; its listener stored a value.
        assertEquals("foreground", EventBus2.Companion.getLastEvent(app, "event:application/state").getValue());
        assertEquals("seen", Environment.getInstance().get("actions.appstate"));
        // The date picker's event reaches the listener for its topic.
        ActionsApp.tap(submenu, "Next day");
        assertEquals("Date set", ShadowToast.getTextOfLatestToast());
    }
}
