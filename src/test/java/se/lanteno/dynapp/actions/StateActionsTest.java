/*
 * Robolectric tests that open the actions submenu, tap one labelled item and then check what the
 * action left behind: a value in the Environment, the latest toast, read state in
 * ReadCountManager, a local or system broadcast, a shadowed vibrator or media player, or an event
 * on the app or scene event bus. Each test gets its submenu from ActionsApp.submenu(), and
 * ActionsApp.tap returns the activity it tapped in, so a test can tap several items in order on
 * one screen. The lastBroadcast helper looks at system broadcasts only after draining the main
 * looper, because sends queued by an action are not recorded until then.
 */
package se.lanteno.dynapp.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.Environment;
import se.lanteno.dynapp.ReadCountManager;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.Scope;
import se.lanteno.dynapp.event.SceneEventBus;
import se.lanteno.dynapp.statistics.StatisticsTracker;

/** Actions whose result is a stored value, a broadcast or an event. */
@RunWith(RobolectricTestRunner.class)
public class StateActionsTest {

    /**
     * The application context, used to reach app-wide managers such as ReadCountManager,
     * StatisticsTracker and the event bus.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void setVariableStoresTheUserValue() throws Exception {
        ActionsApp.tap(ActionsApp.submenu(), "Set variable");
        assertEquals("Hello", Environment.getInstance().get("actions.greeting"));
    }

    @Test
    public void sequenceRunsEachStep() throws Exception {
        ActionsApp.tap(ActionsApp.submenu(), "Sequence");
        assertEquals("one", Environment.getInstance().get("actions.step"));
        assertEquals("Sequence done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void completeActionRunsAfterTheAction() throws Exception {
        ActionsApp.tap(ActionsApp.submenu(), "Toast and complete");
        assertEquals("First", ShadowToast.getTextOfLatestToast());
        assertEquals("yes", Environment.getInstance().get("actions.completed"));
    }

    @Test
    public void actionIsRecordedInStatistics() throws Exception {
        ActionsApp.tap(ActionsApp.submenu(), "Log");
        // The register writes on a thread of its own.
        String recorded = "";
        // Polls at most 100 times with 20 ms sleeps, so about two seconds, rereading the
        // register's JSON until the action id shows up.
        for (int i = 0; i < 100 && !recorded.contains("actions-log"); i++) {
            Thread.sleep(20);
            recorded = StatisticsTracker.INSTANCE.getRegister().collectActions().toJson(app).toString();
        }
        // The recorded JSON is the failure message, so a failing run shows what the register
        // actually held.
        assertTrue(recorded, recorded.contains("actions-log"));
    }

    @Test
    public void markReadUnreadAndAllRead() throws Exception {
        Activity submenu = ActionsApp.submenu();
        // The same manager is asked after every tap; item-1 goes read, then unread, then read
        // again through "Mark all read".
        ReadCountManager counts = ReadCountManager.getInstance(app);
        ActionsApp.tap(submenu, "Mark read");
        assertTrue(counts.isRead("actions-item-1"));
        ActionsApp.tap(submenu, "Mark unread");
        assertFalse(counts.isRead("actions-item-1"));
        ActionsApp.tap(submenu, "Mark all read");
        assertTrue(counts.isRead("actions-item-1"));
        // item-2 was never marked on its own, so being read here comes only from "Mark all read".
        assertTrue(counts.isRead("actions-item-2"));
    }

    @Test
    public void resetUnreadCountAnnouncesTheKeys() throws Exception {
        Activity submenu = ActionsApp.submenu();
        final List<String> keys = new ArrayList<>();
        // Registered before the tap so the counts-changed local broadcast is caught; each delivery
        // adds the keys carried in EXTRA_KEYS.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                keys.addAll(intent.getStringArrayListExtra(ReadCountManager.EXTRA_KEYS));
            }
        }, new IntentFilter(ReadCountManager.ACTION_COUNTS_CHANGED));
        ActionsApp.tap(submenu, "Reset unread count");
        // Exactly one key means the reset announced only item-1 and sent the broadcast once.
        assertEquals("[actions-item-1]", keys.toString());
    }

    @Test
    public void badgeCountIsHandedToTheLauncher() throws Exception {
        ActionsApp.tap(ActionsApp.submenu(), "Badge count");
        // The badge goes out as a context broadcast, which the shadow application records; -1 as
        // the default makes a missing extra fail the check.
        Intent badge = lastBroadcast("android.intent.action.BADGE_COUNT_UPDATE");
        assertEquals(3, badge.getIntExtra("badge_count", -1));
    }

    @Test
    public void resetValuesTellsTheForm() throws Exception {
        ActionsApp.tap(ActionsApp.submenu(), "Reset values");
        // There is no assert: lastBroadcast throws an AssertionError when no broadcast with this
        // form-specific action was sent.
        lastBroadcast("se.lanteno.dynapp.view.form.ContentChangeReceiver-actions-form");
    }

    @Test
    public void refreshAndPokeRunTheirCompleteActions() throws Exception {
        Activity submenu = ActionsApp.submenu();
        ActionsApp.tap(submenu, "Refresh data items");
        assertEquals("Refreshed", ShadowToast.getTextOfLatestToast());
        ActionsApp.tap(submenu, "Poke content provider");
        assertEquals("Poked", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hapticVibrates() throws Exception {
        // VIBRATE is a normal permission: the device grants it at install.
        shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.VIBRATE);
        ActionsApp.tap(ActionsApp.submenu(), "Vibrate");
        // The shadow vibrator reports whether a vibration is running after the tap.
        assertTrue(shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void backClosesTheScreen() throws Exception {
        // Back finishes the submenu activity that tap returns.
        Activity submenu = ActionsApp.tap(ActionsApp.submenu(), "Back");
        assertTrue(submenu.isFinishing());
    }

    @Test
    public void playAudioPlaysTheDataItem() throws Exception {
        // The device's decoder knows the sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ActionsApp.tap(ActionsApp.submenu(), "Play sound");
        // The app-wide player from MediaResources must be playing once the tap returns.
        assertTrue(se.lanteno.dynapp.view.form.MediaResources.getPlayer(app).isPlaying());
    }

    @Test
    public void handleLinkRunsTheMatchingRule() throws Exception {
        ActionsApp.tap(ActionsApp.submenu(), "Handle link");
        assertEquals("https://cells.example/actions", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void datePickerArithmeticPostsTheNextDay() throws Exception {
        Activity submenu = ActionsApp.tap(ActionsApp.submenu(), "Next day");
        // The next-day value is read as the last event on the picker's topic, looked up through
        // the submenu activity.
        assertEquals("2027-01-16", EventBus2.Companion.getLastEvent(submenu, "event:datepicker/actions/value").getValue());
    }

    @Test
    public void sceneEventsStayInTheSceneAndSurviveItsSavedState() throws Exception {
        Activity submenu = ActionsApp.tap(ActionsApp.submenu(), "Next day");
        String topic = "event:datepicker/actions/value";
        // Scene scope: the app bus does not keep it.
        assertNull(EventBus2.Companion.getLastEvent(app, topic));
        Bundle state = new Bundle();
        ((DynappActivity) submenu).getEventBus().saveState(state);
        SceneEventBus restored = new SceneEventBus(submenu, state);
        assertEquals("2027-01-16", restored.getSticky(topic).getValue());
        // Releases the rebuilt bus so it does not outlive the test.
        restored.release();
    }

    @Test
    public void aNonStickyEventKeepsTheStickyEventOfItsTopic() throws Exception {
        String topic = "event:actions/sticky";
        // The last Event argument marks the event sticky; the second post on the same topic is not
        // sticky and must not replace what getLastEvent returns.
        EventBus2.Companion.post(app, new Event(Scope.APPLICATION, topic, "kept", true));
        EventBus2.Companion.post(app, new Event(Scope.APPLICATION, topic, "passing", false));
        assertEquals("kept", EventBus2.Companion.getLastEvent(app, topic).getValue());
    }

    /**
     * Drains the main looper, then searches the recorded broadcasts from newest to oldest so the
     * latest one with this action wins; throws with the full list when none matches.
     */
    private Intent lastBroadcast(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf((android.app.Application) app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("No broadcast " + action + " in " + sent);
    }
}
