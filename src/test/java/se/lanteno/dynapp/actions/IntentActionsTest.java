/*
 * Taps intent-producing items of the Actions submenu and checks the intent that AppHost recorded
 * as last started. Before each test, activities with intent filters are registered in the package
 * manager, so the implicit intents the app builds have activities to resolve to. Because tap shows
 * only intents that carry a component, implicit intents are checked only through
 * AppHost.lastStarted. The last test writes an Action into a Parcel directly, without starting the
 * app.
 */
package se.lanteno.dynapp.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.provider.CalendarContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.DynappActivity;

/** Actions whose result is an intent the app starts. */
@RunWith(RobolectricTestRunner.class)
public class IntentActionsTest {

    /** The device's own apps: a dialer, a browser, messaging, mail and a calendar. */
    @Before
    public void installDeviceApps() throws Exception {
        // One filter per intent kind that the tapped items send; a null scheme or type leaves that
        // part of the filter unset.
        device("android.intent.action.CALL", "tel", null);
        device(Intent.ACTION_VIEW, "http", null);
        device(Intent.ACTION_VIEW, "https", null);
        device(Intent.ACTION_VIEW, "sms", null);
        device(Intent.ACTION_SEND, null, "*/*");
        device(Intent.ACTION_INSERT, "content", null);
    }

    private static void device(String action, String scheme, String type) throws Exception {
        // The class name is built from the action, the scheme and whether a type is set, so each
        // call gets its own activity. For example, ACTION_SEND with a null scheme gives
        // "com.example.device.android.intent.action.SENDnulltrue".
        ComponentName app = new ComponentName("com.example.device", "com.example.device." + action + scheme + (type != null));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents passed to startActivity only match filters that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        if (type != null) {
            filter.addDataType(type);
        }
        // The filter is attached to the component registered just above it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /**
     * Starts the app anew for each title. tap stores the intent even when it has no component,
     * which is why a null here means the item started nothing.
     */
    private Intent started(String title) throws InterruptedException {
        ActionsApp.tap(ActionsApp.submenu(), title);
        assertNotNull("nothing started by " + title, AppHost.lastStarted);
        return AppHost.lastStarted;
    }

    @Test
    public void phoneDials() throws Exception {
        Intent intent = started("Call");
        // The "Call" item produces a dial intent, not a call.
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:+46701234567", intent.getDataString());
    }

    @Test
    public void smsOpensMessaging() throws Exception {
        assertEquals("sms:+46701234567", started("Text message").getDataString());
    }

    @Test
    public void emailOpensMailto() throws Exception {
        assertEquals("mailto:info@example.com", started("Send email").getDataString());
    }

    @Test
    public void openUrlViewsTheUrl() throws Exception {
        Intent intent = started("Open website");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.com/", intent.getDataString());
    }

    @Test
    public void localDocumentOpensThroughTheContentProvider() throws Exception {
        assertEquals("content://se.lanteno.dynapp.DataItemContentProvider/actions-notes.txt",
                started("Open document").getDataString());
    }

    @Test
    public void directionsOpenMaps() throws Exception {
        // The destination is form-encoded in the query: spaces become "+" and the comma becomes
        // "%2C".
        assertEquals("http://maps.google.com/maps?daddr=Drottninggatan+1%2C+Stockholm",
                started("Directions").getDataString());
    }

    @Test
    public void youtubeOpensTheYoutubeApp() throws Exception {
        assertEquals("vnd.youtube:jNQXAC9IVRw", started("YouTube").getDataString());
    }

    @Test
    public void shareStartsAChooser() throws Exception {
        Intent intent = started("Share");
        assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
        // The chooser carries the real send intent as its EXTRA_INTENT.
        Intent send = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Shared from Dynapp", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openAppWithoutThePackageOpensItsScheme() throws Exception {
        assertEquals("https://www.example.com/app", started("Open app").getDataString());
    }

    @Test
    public void restartRelaunchesTheApp() throws Exception {
        Intent intent = started("Restart");
        // A relaunch is recognised by the app's RELOAD category on the intent.
        assertTrue(intent.hasCategory("se.lanteno.dynapp.category.RELOAD"));
    }

    @Test
    public void calendarEventOpensTheCalendar() throws Exception {
        Intent intent = started("Add to calendar");
        assertEquals("Dynapp meeting", intent.getStringExtra(CalendarContract.Events.TITLE));
    }

    @Test
    public void viewNameOpensAnActivityWithTheFullAction() throws Exception {
        // This intent names a component, so tap shows the activity and returns it instead of the
        // submenu.
        Activity about = ActionsApp.tap(ActionsApp.submenu(), "Open about");
        assertTrue(about instanceof DynappActivity);
        // The started activity receives the whole Action as the parcelable extra "fullAction".
        Action action = about.getIntent().getParcelableExtra("fullAction");
        assertEquals("view-text", action.getAction());
    }

    @Test
    public void actionWithoutParentParcelsAlongsideOtherValues() throws Exception {
        Parcel parcel = Parcel.obtain();
        // build(null) creates an Action with no parent. The string written after it checks that
        // reading the Action consumes exactly its own bytes.
        parcel.writeParcelable(new Action.ActionBuilder().setAction("view-text").build(null), 0);
        parcel.writeString("next");
        // Rewinds the parcel to its start before reading, since writing left the position at the
        // end.
        parcel.setDataPosition(0);
        Action action = parcel.readParcelable(Action.class.getClassLoader());
        assertEquals("view-text", action.getAction());
        assertEquals("next", parcel.readString());
        // Hands the parcel back to the pool that Parcel.obtain draws from.
        parcel.recycle();
    }
}
