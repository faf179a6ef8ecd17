/*
 * Registers the app's four notification channels ("sync", "upgrade", "push" and "default") with
 * the system notification manager. Each has its own importance, and only "default" shows its
 * content on a secure lock screen. On Android versions older than O this does nothing, because
 * channels do not exist there. Calling it again with the same values is accepted by the platform.
 */
package se.lanteno.dynapp.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationChannels
{

	public static void createChannels(Context context)
	{
		// Notification channels exist only from API 26, so older devices return before the
		// NotificationChannel class is touched.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return;

		NotificationManager mNM =
			(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationChannel sync = new NotificationChannel("sync", "Data synchronization", // TODO: localize
			NotificationManager.IMPORTANCE_LOW);
		// VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
		sync.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		mNM.createNotificationChannel(sync);

		NotificationChannel upgrade = new NotificationChannel("upgrade", "App upgrade", // TODO: localize
			NotificationManager.IMPORTANCE_HIGH);
		upgrade.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		mNM.createNotificationChannel(upgrade);

		NotificationChannel push = new NotificationChannel("push", "Push messages", // TODO: localize
			NotificationManager.IMPORTANCE_DEFAULT);
		push.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		mNM.createNotificationChannel(push);

		NotificationChannel generic = new NotificationChannel("default", "General notifications", // TODO: localize
			NotificationManager.IMPORTANCE_DEFAULT);
		// Unlike the other three channels, general notifications show their full content on the
		// lock screen.
		generic.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		mNM.createNotificationChannel(generic);
	}

}
