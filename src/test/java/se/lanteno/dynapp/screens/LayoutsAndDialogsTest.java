/*
 * Opens each screen of the "Layouts and dialogs" group through Screens.open and checks the
 * fragment class Screens.shown reports, mostly together with texts from AppHost.visibleTexts. The
 * grid test also drives unread badges through ReadCountManager. The count test covers toasts,
 * window flags, background colour, a menu item and event-driven refresh, plus the parallax header
 * of the List screen in "Tabs and pagers". Other tests read the VideoView's URI and check
 * ProgressDialogManager's keyed hold across a deferred release.
 */
package se.lanteno.dynapp.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.PaintDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.ReadCountManager;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.dialogs.ProgressDialogManager;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.Scope;
import se.lanteno.dynapp.parallax.ParallaxLayout;
import se.lanteno.dynapp.view.ActionHostFragment;
import se.lanteno.dynapp.view.DetailFragment;
import se.lanteno.dynapp.view.GridFragment;
import se.lanteno.dynapp.view.InfoFragment;
import se.lanteno.dynapp.view.MasterFragment;
import se.lanteno.dynapp.view.SummaryFragment;
import se.lanteno.dynapp.view.ToolbarFragment;
import se.lanteno.dynapp.view.VideoFragment;
import se.lanteno.dynapp.view.VoiceRecordFragment;
import se.lanteno.dynapp.view.WeatherDetailFragment;
import se.lanteno.dynapp.view.WeatherFragment;
import se.lanteno.dynapp.view.contact.ContactDialogFragment;
import se.lanteno.dynapp.view.container.LayoutFragment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsAndDialogsTest {

    private static final String GROUP = "Layouts and dialogs";

    @Test
    public void weatherSummaryShowsTheCurrentConditionsAndForecast() throws Exception {
        Activity screen = Screens.open(GROUP, "Weather summary");
        assertEquals(WeatherFragment.class, Screens.shown(screen).getClass());
        List<String> texts = AppHost.visibleTexts(screen);
        assertTrue(texts.toString(), texts.containsAll(List.of("Cloudy", "12\u2103", "3 m/s", "High 14\u2103")));
    }

    @Test
    public void weatherDetailShowsTheConditionsForecastAndWhenTheyWereUpdated() throws Exception {
        Activity screen = Screens.open(GROUP, "Weather detail");
        assertEquals(WeatherDetailFragment.class, Screens.shown(screen).getClass());
        List<String> texts = AppHost.visibleTexts(screen);
        assertTrue(texts.toString(), texts.containsAll(List.of("Cloudy", "12\u2103", "3 m/s", "High 14\u2103"))
                && texts.stream().anyMatch(t -> t.startsWith("Updated")));
    }

    @Test
    public void toolbarShowsItsItems() throws Exception {
        Activity screen = Screens.open(GROUP, "Toolbar");
        assertEquals(ToolbarFragment.class, Screens.shown(screen).getClass());
        assertTrue(AppHost.visibleTexts(screen).contains("Alpha"));
    }

    @Test
    public void gridShowsTheItemsWithTheirUnreadBadges() throws Exception {
        Activity screen = Screens.open(GROUP, "Grid");
        assertEquals(GridFragment.class, Screens.shown(screen).getClass());
        List<String> texts = AppHost.visibleTexts(screen);
        // No "1" at the start means no unread badge shows yet; marking Alpha unread shows 1 once
        // the looper runs, and marking it read removes it again.
        assertTrue(texts.toString(), texts.containsAll(List.of("Alpha", "Beta")) && !texts.contains("1"));

        // a new unread message for Alpha shows on its badge, and goes once read
        ReadCountManager.getInstance(screen).markUnread("Alpha");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.visibleTexts(screen).contains("1"));
        ReadCountManager.getInstance(screen).markRead("Alpha");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppHost.visibleTexts(screen).contains("1"));
    }

    @Test
    public void linearLayoutShowsItsViews() throws Exception {
        Activity screen = Screens.open(GROUP, "Linear layout");
        assertEquals(LayoutFragment.class, Screens.shown(screen).getClass());
        assertTrue(AppHost.visibleTexts(screen).containsAll(List.of("Alpha", "First item", "Beta")));
    }

    @Test
    public void verticalLayoutShowsItsViews() throws Exception {
        Activity screen = Screens.open(GROUP, "Vertical layout");
        assertEquals(MasterFragment.class, Screens.shown(screen).getClass());
        assertTrue(AppHost.visibleTexts(screen).containsAll(List.of("Alpha", "First item", "Beta")));
    }

    @Test
    public void cellWrapperShowsTheContentInItsCell() throws Exception {
        Activity screen = Screens.open(GROUP, "Cell wrapper");
        assertEquals(DetailFragment.class, Screens.shown(screen).getClass());
        assertTrue(AppHost.visibleTexts(screen).containsAll(List.of("About",
                "This app's screens, cells, actions and data come from JSON files.")));
    }

    @Test
    public void countShowsTheNumberOfItemsWithTheCommonScreenParts() throws Exception {
        Activity screen = Screens.open(GROUP, "Count");
        Fragment count = Screens.shown(screen);
        assertEquals(SummaryFragment.class, count.getClass());
        // The screen shows this toast as it opens.
        assertEquals("Count shown", ShadowToast.getTextOfLatestToast());
        // its count, the header's toolbar, the footer's count of six, the tooltip, the menu item
        List<String> texts = AppHost.visibleTexts(screen);
        assertTrue(texts.toString(), texts.containsAll(List.of("2", "Alpha", "6", "Tap the count", "Hello")));
        // The screen's configuration turns on keep-screen-on, tested as one bit of the window
        // flags.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The fragment's root background is a PaintDrawable in the configured colour.
        assertEquals(0xFFBBDEFB, ((PaintDrawable) count.getView().getBackground()).getPaint().getColor());
        // a configured background hides the theme's vendor logo
        assertEquals(View.INVISIBLE, count.getView().findViewById(ViewIds.poweredBy).getVisibility());

        AppHost.tap(screen, "Hello");
        assertEquals("Hello from the menu", ShadowToast.getTextOfLatestToast());

        // a refresh trigger reloads the screen; its event listener then answers once
        EventBus2.Companion.post(screen, new Event(Scope.SCENE, "event:screens/refresh", "1", false));
        // The toast count is taken after the refresh is posted. Exactly one more toast after the
        // ping shows that the reloaded screen's listener answers once, not once per load.
        int toasts = ShadowToast.shownToastCount();
        EventBus2.Companion.post(screen, new Event(Scope.SCENE, "event:screens/ping", "1", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pinged", ShadowToast.getTextOfLatestToast());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        // the List (no background, a parallax header): the vendor logo shows, and the header
        // rides over the rows, moving at half their scroll
        View list = Screens.shown(Screens.open("Tabs and pagers", "List")).getView();
        ImageView logo = list.findViewById(ViewIds.poweredBy);
        assertTrue(logo.getVisibility() == View.VISIBLE && logo.getDrawable() != null);
        View header = list.findViewById(ViewIds.header);
        View rows = list.findViewById(android.R.id.list);
        // The header must have a real height above 40 px, so the 40 px scroll below stays inside
        // it.
        assertTrue(header.getHeight() > 40);
        // The rows start pushed down by the whole header height.
        assertEquals(header.getHeight(), (int) rows.getTranslationY());
        ((ParallaxLayout) list.findViewById(ViewIds.parallaxLayout)).onNestedPreScroll(rows, 0, 40, new int[2], 0);
        assertEquals(-20, (int) header.getTranslationY());
        assertEquals(header.getHeight() - 40, (int) rows.getTranslationY());
    }

    @Test
    public void videoPlaysTheShippedFile() throws Exception {
        Activity screen = Screens.open(GROUP, "Video");
        assertEquals(VideoFragment.class, Screens.shown(screen).getClass());
        VideoView video = PlainScreensTest.find(Screens.shown(screen).getView(), VideoView.class);
        String uri = shadowOf(video).getVideoURIString();
        // The URI may be null when nothing was set, so it is null-checked, and it is printed on
        // failure.
        assertTrue(uri, uri != null && uri.endsWith("screens-tone.wav"));
    }

    @Test
    public void pushToTalkShowsItsButton() throws Exception {
        Activity screen = Screens.open(GROUP, "Push to talk");
        assertEquals(VoiceRecordFragment.class, Screens.shown(screen).getClass());
        assertTrue(AppHost.visibleTexts(screen).contains("Hold to talk"));
    }

    @Test
    public void infoPopupShowsOverTheMenu() throws Exception {
        Activity screen = Screens.open(GROUP, "Info popup");
        assertEquals(InfoFragment.class, Screens.shown(screen).getClass());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void contactDialogShowsOverTheMenu() throws Exception {
        Activity screen = Screens.open(GROUP, "Contact dialog");
        assertEquals(ContactDialogFragment.class, Screens.shown(screen).getClass());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wrapperDialogShowsOverTheMenu() throws Exception {
        Activity screen = Screens.open(GROUP, "Wrapper dialog");
        assertEquals(ActionHostFragment.class, Screens.shown(screen).getClass());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void progressDialogStaysForAKeyAcquiredAgainAfterADeferredRelease() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppHost.start();
        // The manager is shared through getInstance, so the key is released again at the end of
        // the test.
        ProgressDialogManager progress = ProgressDialogManager.getInstance();
        progress.acquire(activity, "task", "Loading");
        // Released with no activity at hand, so the release waits for a resume.
        progress.release(null, "task");
        progress.acquire(activity, "task", "Loading");
        shadowOf(Looper.getMainLooper()).idle();
        // On resume the deferred release runs, but the key was acquired again after it, so the
        // dialog must stay.
        progress.onActivityResumed(activity);
        shadowOf(Looper.getMainLooper()).idle();

        // "progress_dialog_tag" is the tag under which the manager adds its DialogFragment.
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("progress_dialog_tag");
        assertTrue(dialog instanceof DialogFragment && ((DialogFragment) dialog).getDialog().isShowing());
        progress.release(activity, "task");
    }
}
