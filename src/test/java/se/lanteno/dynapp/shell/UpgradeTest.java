package se.lanteno.dynapp.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.sync.GroupChangeRegistry;

/** Own class (own JVM): the app keeps its reload listener in a process-wide singleton. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /** What the sync does when it has fetched a new version-android.json. */
    private static AlertDialog versionFileSynced() throws InterruptedException {
        GroupChangeRegistry.broadcastChange(RuntimeEnvironment.getApplication(),
                new String[] {"version-android.json"}, new String[0]);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionFileShowsTheUpgradeDialogOncePerReminderPeriod() throws Exception {
        Activity root = AppHost.start();
        AlertDialog dialog = null;
        // The listener's file group is stored in the background at start.
        long end = System.currentTimeMillis() + 5000;
        // The notification message of the start shows first.
        while ((dialog == null || !"New version".equals(String.valueOf(shadowOf(dialog).getTitle())))
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            dialog = versionFileSynced();
        }

        assertEquals("New version", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(root).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=se.lanteno.dynapp"), market.getData());

        // Within the reminder period another sync of the file asks nothing.
        assertSame(dialog, versionFileSynced());
    }
}
