/*
 * Checks that a push message arriving while a screen is in front shows an alert dialog whose
 * positive button runs the message's action. The message is delivered through PushHost's fcm()
 * service and carries a toast action with the parameter "Ready". Idling the main looper after
 * delivery and after the click lets the dialog and then the toast appear.
 */
package se.lanteno.dynapp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.lanteno.dynapp.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PushDialogTest extends PushHost {

    @Test
    public void messageInFrontShowsADialogWhoseActionRuns() throws Exception {
        Activity screen = AppHost.start();

        fcm().onMessageReceived(message("Your order is ready", "toast", "Ready"));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Your order is ready", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ready", ShadowToast.getTextOfLatestToast());
        // Running the action leaves the front screen open.
        assertFalse(screen.isFinishing());
    }
}
