/*
 * Drives the app's backend screens end to end under Robolectric against a local HTTP server. Each
 * test stores JSON bodies with Forms.put, opens a screen through the menu, then runs the main
 * looper and started services until texts, dialogs, toasts or stored requests appear. The server,
 * with its requests map and log, comes from BackendHost. The tests cover a list that fails and
 * then loads on refresh, a paged list, search filtering, an offline reload, the login dialog for
 * secured paths and its state after a restore, and the booking grid with its add form.
 */
package se.lanteno.dynapp.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.BackendHost;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.view.auth.CredentialStore;

@RunWith(RobolectricTestRunner.class)
public class BackendScreensTest extends BackendHost {

    @Before
    public void setUp() throws Exception {
        // the credential store is a process-wide singleton: each test starts without a login
        java.lang.reflect.Field instance = CredentialStore.class.getDeclaredField("instance");
        // setAccessible lets the reflective write succeed even when the field is not public.
        instance.setAccessible(true);
        // The receiver is null because the field is static, and writing null drops any instance
        // kept from an earlier test in the same JVM.
        instance.set(null, null);
    }

    @Test
    public void listShowsTheBackendRowsAfterARefreshAndAsksForALoginOn401() throws Exception {
        Forms.put("/forms/secure/list", "{\"items\": [{\"title\": \"Secret row\"}]}", "demo\\demo:");
        Activity menu = AppHost.tap(AppHost.start(), "Forms");

        // nothing stored at /forms/list yet: the stand-in answers 404 and the list shows its error
        Activity list = AppHost.tap(menu, "Backend list");
        // waitFor gives up after ten seconds and still returns the current texts, so the assert
        // message shows what the screen held when the error never appeared.
        List<String> texts = Forms.waitFor(list, "Failed to load content");
        assertTrue(texts.toString(), texts.contains("Failed to load content"));
        // The rows are stored only after the first load has failed, so the list can show them only
        // if it fetches again.
        Forms.put("/forms/list", "{\"items\": [{\"title\": \"Row one\", \"subtitle\": \"First\"}, {\"title\": \"Row two\"}]}", null);
        // This calls onRefresh directly on the screen's listener fragments, the same entry a pull
        // gesture reaches, without simulating a swipe.
        refresh(list);
        texts = Forms.waitFor(list, "Row two");
        assertTrue(texts.toString(), texts.containsAll(List.of("Row one", "First", "Row two")));
        // Requiring the error to be gone, and not only the rows to be added, fails a refresh that
        // leaves the old error above the new rows.
        assertTrue(texts.toString(), !texts.contains("Failed to load content"));

        Activity secure = AppHost.tap(menu, "Secure list");
        // awaitDialog keeps running started services and the looper until the dialog shown last
        // contains the text.
        AlertDialog login = (AlertDialog) Forms.awaitDialog("Username");
        // This is checked before any field is filled, so the row cannot have come from a request
        // sent without the login.
        assertTrue(AppHost.visibleTexts(secure).toString(), !AppHost.visibleTexts(secure).contains("Secret row"));
        ((EditText) login.getWindow().getDecorView().findViewWithTag("username_field")).setText("demo");
        ((EditText) login.getWindow().getDecorView().findViewWithTag("password_field")).setText("demo");
        // Done on the last field submits like the dialog's button
        ((EditText) login.getWindow().getDecorView().findViewWithTag("domain_field")).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The domain field is left empty, and only its IME action sends the login.
        texts = Forms.waitFor(secure, "Secret row");
        assertTrue(texts.toString(), texts.contains("Secret row"));
    }

    @Test
    public void pagedListAsksForTheNextPageAtItsEndAndTheListFiltersBySearch() throws Exception {
        // Five rows with ids r1 to r5 in pages of two take three fetches (r1 r2, then r3 r4, then
        // r5) before Row five can show.
        Forms.put("/forms/list", "{\"items\": [{\"id\": \"r1\", \"title\": \"Row one\"}, {\"id\": \"r2\", \"title\": \"Row two\"},"
                + " {\"id\": \"r3\", \"title\": \"Row three\"}, {\"id\": \"r4\", \"title\": \"Row four\"}, {\"id\": \"r5\", \"title\": \"Row five\"}]}", null);
        Activity menu = AppHost.tap(AppHost.start(), "Forms");

        // pages of two (limit=2, then id=<last id>): all five rows arrive as the list reaches its end
        Activity paged = AppHost.tap(menu, "Paged list");
        // Row five is on the last page, so its arrival means every page has loaded.
        List<String> texts = Forms.waitFor(paged, "Row five");
        // Only texts starting with Row are compared, so other labels on screen do not upset the
        // exact order check, which also catches a page shown twice.
        assertEquals(texts.toString(), List.of("Row one", "Row two", "Row three", "Row four", "Row five"),
                texts.stream().filter(text -> text.startsWith("Row")).collect(java.util.stream.Collectors.toList()));

        // the toolbar's search field filters the loaded rows by the config's searchkeys
        Activity list = AppHost.tap(menu, "Backend list");
        Forms.waitFor(list, "Row five");
        // Clicking the search item first expands it, so its SearchView is in the decor view for
        // Forms.first to find.
        list.findViewById(ViewIds.searchItem).performClick();
        // Submitting TH should leave only Row three, the one title holding th; it matches even
        // though the query is upper case.
        Forms.first(list.getWindow().getDecorView(), SearchView.class).setQuery("TH", true);
        // Row one going away is the first sign that the filter has run.
        texts = Forms.waitWithout(list, "Row one");
        assertTrue(texts.toString(), texts.contains("Row three") && !texts.contains("Row two") && !texts.contains("Row five"));
    }

    @Test
    public void aFailedReloadWhileOfflineShowsTheNoConnectionDialog() throws Exception {
        Forms.put("/forms/list", "{\"items\": [{\"title\": \"Row one\"}]}", null);
        Activity list = Forms.open("Backend list");
        Forms.waitFor(list, "Row one");
        // Robolectric's shadow of the ConnectivityManager reports a disconnected Wi-Fi network as
        // the active one.
        ConnectivityManager connectivity = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // With the server stopped, the reload fails, and it fails while the device reports no
        // network.
        server.stop();
        refresh(list);
        Forms.awaitDialog("No connection");
        // The rows from the earlier load stay on screen behind the dialog.
        assertTrue(AppHost.visibleTexts(list).toString(), AppHost.visibleTexts(list).contains("Row one"));
    }

    @Test
    public void aSecureRequestAsksForALoginAndIsSentAgainWithIt() throws Exception {
        Activity menu = AppHost.tap(AppHost.start(), "Forms");
        AppHost.tap(menu, "Secure request");
        Forms.awaitDialog("Username");
        // this screen's login (screens left by other tests in this JVM may show their own)
        AlertDialog login = (AlertDialog) ((DialogFragment) ((FragmentActivity) menu).getSupportFragmentManager().findFragmentByTag("authdialog")).getDialog();
        // Nothing is stored at the note path before the login is given.
        assertNull(server.requests.get("/forms/secure/note"));
        ((EditText) login.getWindow().getDecorView().findViewWithTag("username_field")).setText("demo");
        ((EditText) login.getWindow().getDecorView().findViewWithTag("password_field")).setText("demo");
        // Unlike the list test, this submits the login with the dialog's positive button.
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // sent again with the login; the response action shows the echoed note
        assertEquals(server.log.toString(), "Signed in as demo", Forms.awaitToast());
        // The note in the body the server stored matches the toast, which ties the toast to the
        // request sent with the login.
        assertEquals("Signed in as demo", new JSONObject(server.requests.get("/forms/secure/note").text()).getString("note"));
        assertFalse(login.isShowing());
    }

    @Test
    public void aLoginRestoredAfterTheAppWasGoneClosesWithoutShowing() throws Exception {
        Activity forms = AppHost.tap(AppHost.start(), "Forms");
        // The test builds its own controller from the same intent, so it can drive this activity's
        // lifecycle by hand.
        ActivityController<DynappActivity> menu = Robolectric.buildActivity(DynappActivity.class, forms.getIntent()).setup();
        AppHost.tap(menu.get(), "Secure request");
        Forms.awaitDialog("Username");
        Bundle saved = new Bundle();
        // Pause, stop, then saveInstanceState is the order an activity goes through before its
        // process can be killed; the bundle then holds the open login fragment.
        menu.pause().stop().saveInstanceState(saved);

        // a new process restores the screen from its saved state alone
        ActivityController<DynappActivity> restored = Robolectric.buildActivity(DynappActivity.class, forms.getIntent()).setup(saved);
        // Idling lets the restored fragment manager finish its pending transactions before the
        // lookup.
        Forms.idle();
        // After the restore, no authdialog fragment remains, so a login brought back from saved
        // state alone does not stay open.
        assertNull(restored.get().getSupportFragmentManager().findFragmentByTag("authdialog"));
    }

    @Test
    public void bookingShowsTheSlotsAndItsFormSendsABooking() throws Exception {
        // openStart 08:00, openEnd 10:00 and stepInterval 1800 fit the expected half-hour labels
        // 08:30 and 09:30, with Standup in the 08:00 row.
        Forms.put("/forms/bookings", "{\"openStart\": \"08:00\", \"openEnd\": \"10:00\", \"stepInterval\": 1800, \"rooms\": [{\"name\": \"Blue room\","
                + " \"bookings\": [{\"id\": \"b1\", \"title\": \"Standup\", \"startTime\": \"2026-12-16T08:00\", \"endTime\": \"2026-12-16T08:30\"}]}]}", null);
        Activity booking = Forms.open("Booking");
        List<String> texts = Forms.waitFor(booking, "Standup");
        assertTrue(texts.toString(), texts.containsAll(List.of("Blue room", "08:00", "Standup", "08:30", "09:30")));

        // The add booking item is clicked through Robolectric's shadow of the activity, without
        // opening the options menu.
        shadowOf(booking).clickMenuItem(ViewIds.action_add_booking);
        AlertDialog form = (AlertDialog) Forms.awaitDialog("Meeting");
        List<String> dialog = Forms.dialogTexts();
        // The form shows the opening time from the served bookings next to its Meeting field.
        assertTrue(dialog.toString(), dialog.containsAll(List.of("Opens", "08:00", "Meeting")));
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Forms.idle();
        // With the title still empty, the idle send leaves no request at /forms/booking, so the
        // form held the send back.
        assertNull(server.requests.get("/forms/booking"));

        // The title field is found by its tag, and the first EditText inside it is filled.
        Forms.first(form.getWindow().getDecorView().findViewWithTag("title"), EditText.class).setText("Planning");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Forms.await polls the server's stored requests for up to ten seconds.
        JSONObject sent = new JSONObject(Forms.await(server, "/forms/booking").text());
        assertEquals("Planning", sent.getString("title"));
        // the send holds a progress dialog until the answer runs its response action
        assertEquals("Planning", Forms.awaitToast());
        // ShadowDialog keeps every dialog ever shown, so a Booking the room progress dialog that
        // is no longer showing means it was shown and then dismissed.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(shown -> shown instanceof ProgressDialog
                && "Booking the room".equals(String.valueOf(shadowOf((ProgressDialog) shown).getMessage())) && !shown.isShowing()));
    }

    @Test
    public void bookingShowsAQuarterHourBookingAndOneEndingAtClosingTime() throws Exception {
        // one row per slot: the quarter-hour booking fills one row, the last slot shows its booking
        List<String> texts = showBookings("{\"openStart\": \"08:00\", \"openEnd\": \"10:00\", \"stepInterval\": 1800, \"rooms\": [{\"name\": \"Blue room\","
                + " \"bookings\": [{\"id\": \"b1\", \"title\": \"Quick\", \"startTime\": \"2026-12-16T08:00\", \"endTime\": \"2026-12-16T08:15\"},"
                + " {\"id\": \"b2\", \"title\": \"Late\", \"startTime\": \"2026-12-16T09:30\", \"endTime\": \"2026-12-16T10:00\"}]}]}", "Late");
        // Quick (08:00 to 08:15) still fills the 08:00 row, and Late (09:30 to 10:00), which ends
        // at closing, shows in the last row.
        assertTrue(texts.toString(), texts.containsAll(List.of("Quick", "Late", "08:30", "09:30")));
    }

    @Test
    public void bookingWithoutOpeningHoursShowsTheRoomWithoutSlots() throws Exception {
        // Without openStart and openEnd there are no slot rows, so the room name shows but its
        // booking does not.
        List<String> texts = showBookings("{\"stepInterval\": 1800, \"rooms\": [{\"name\": \"Blue room\","
                + " \"bookings\": [{\"id\": \"b1\", \"title\": \"Standup\", \"startTime\": \"2026-12-16T08:00\", \"endTime\": \"2026-12-16T08:30\"}]}]}", "Blue room");
        assertTrue(texts.toString(), texts.contains("Blue room") && !texts.contains("Standup"));
    }

    /** Serves the bookings and opens the Booking screen until it shows the text; its texts then. */
    private static List<String> showBookings(String bookings, String shown) throws Exception {
        Forms.put("/forms/bookings", bookings, null);
        // waitFor returns even when the text never shows, so each caller asserts on the result.
        return Forms.waitFor(Forms.open("Booking"), shown);
    }

    /** A pull to refresh on the list screen. */
    private static void refresh(Activity activity) {
        // Every fragment that implements the listener is refreshed, not only the first one.
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SwipeRefreshLayout.OnRefreshListener) {
                ((SwipeRefreshLayout.OnRefreshListener) fragment).onRefresh();
            }
        }
    }
}
