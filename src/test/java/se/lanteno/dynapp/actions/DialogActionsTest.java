/*
 * Opens items of the Actions submenu through ActionsApp, which starts the app afresh each time.
 * Each test then inspects what the item produced through Robolectric shadows: the latest toast or
 * alert dialog, the fragment manager, a pending activity result, or the event bus. After pressing
 * a dialog button, a test idles the main looper so that work posted by the click, such as a toast,
 * has run before the assertions.
 */
package se.lanteno.dynapp.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.action.OpenLockActionHandler;
import se.lanteno.dynapp.event.EventBus2;

/** Actions whose result is a dialog or a toast, and the confirm dialog. */
@RunWith(RobolectricTestRunner.class)
public class DialogActionsTest {

    /**
     * Runs every task queued on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void toastShowsItsText() throws Exception {
        ActionsApp.tap(ActionsApp.submenu(), "Toast");
        assertEquals("Hello from an action", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showDialogShowsTheMessage() throws Exception {
        ActionsApp.tap(ActionsApp.submenu(), "Show dialog");
        assertEquals("A message dialog", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void lockOpensWithTheRightCode() throws Exception {
        ActionsApp.tap(ActionsApp.submenu(), "Unlock");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter the code", shadowOf(dialog).getMessage());
        ((EditText) dialog.findViewById(se.lanteno.dynapp.ViewIds.INPUT)).setText("1234");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Unlocked", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceCredentialResultRunsTheUnlockAction() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Makes the KeyguardManager shadow report a secured device before the app starts, so the
        // device-credential path is available to the action.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        Activity submenu = ActionsApp.submenu();
        ActionsApp.tap(submenu, "Unlock with device");
        // peek leaves the request in the queue, and its request code shows that the lock handler
        // asked for the result.
        ShadowActivity.IntentForResult request = shadowOf(submenu).peekNextStartedActivityForResult();
        assertEquals(OpenLockActionHandler.DEVICE_CREDENTIAL_REQUEST, request.requestCode);
        // Delivers RESULT_OK to the submenu activity, as a device does after the person confirms
        // the credential.
        shadowOf(submenu).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("Unlocked by device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupViewOpensAsDialogAndDismissDialogClosesIt() throws Exception {
        Activity submenu = ActionsApp.submenu();
        ActionsApp.tap(submenu, "Open popup");
        FragmentActivity activity = (FragmentActivity) submenu;
        // The popup is a fragment with the tag "dialog". Once dismissed, it is removed from the
        // manager and the lookup returns null.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        ActionsApp.tap(submenu, "Dismiss dialog");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void datePickerPostsThePickedDateToTheScene() throws Exception {
        Activity submenu = ActionsApp.submenu();
        ActionsApp.tap(submenu, "Pick a date");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DatePickerDialog);
        ((DatePickerDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The topic names the picker and the scene, here "actions".
        assertEquals("2027-01-15", EventBus2.Companion.getLastEvent(submenu, "event:datepicker/actions/value").getValue());
    }

    @Test
    public void confirmRunsOnOkAndDontAskAgainSkipsTheDialog() throws Exception {
        Activity submenu = ActionsApp.submenu();
        ActionsApp.tap(submenu, "Confirmed toast");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Show the toast?", shadowOf(dialog).getMessage());
        // No toast yet proves that the action waits for OK.
        assertNull(ShadowToast.getTextOfLatestToast());
        ((CheckBox) dialog.findViewById(R.id.groupid_checkbox)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Confirmed", ShadowToast.getTextOfLatestToast());

        // Clears the recorded toasts so that the next assertion can only pass on a toast from the
        // second tap.
        ShadowToast.reset();
        ActionsApp.tap(submenu, "Confirmed toast");
        // The latest dialog is still the first one, which shows that the second tap opened no new
        // dialog.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Confirmed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledConfirmDoesNotRun() throws Exception {
        ActionsApp.tap(ActionsApp.submenu(), "Ask first");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Really show the toast?", shadowOf(dialog).getMessage());
        // Cancel only closes the dialog, so no toast follows.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void returnToViewShowsItsMessage() throws Exception {
        ActionsApp.tap(ActionsApp.submenu(), "Return to menu");
        assertEquals("Back at the menu", ShadowToast.getTextOfLatestToast());
    }
}
