/*
 * Checks that a push message arriving while the app is in the background becomes a notification.
 * The start screen is paused and stopped through the instrumentation, and the PushHost message is
 * delivered through the app's FCM service with the main looper idled afterwards. The notification
 * is then read back from the shadow NotificationManager.
 */
package se.lanteno.dynapp.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.lanteno.dynapp.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends PushHost {

    @Test
    public void messageInBackgroundShowsANotification() throws Exception {
        Activity screen = AppHost.start();
        // The app goes to the background: its screen is paused and stopped, not destroyed.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);

        fcm().onMessageReceived(message("Your order is ready", "toast", "Ready"));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted, under id 1, on the "push" channel, with the message
        // as its content text.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("push", notification.getChannelId());
        assertEquals("Your order is ready", shadowOf(notification).getContentText());
        // The notification's content intent carries the message's action as an extra, so opening
        // the notification can run it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("toast", open.getStringExtra("action"));
    }
}
