/*
 * Default push handler: stores and registers new tokens, and turns data messages into either an
 * in-app dialog or a system notification. onMessageReceived reads id, message, action, parameter,
 * content and badge from the data payload and passes them to dispatchPush. dispatchPush records a
 * push-received statistic, then shows a ConfirmDialogFragment on the current activity's UI thread.
 * With no current activity it posts a notification whose tap opens the app, or opens
 * DynappActivity with the action extras. Badge counts are applied only while no activity is
 * current.
 */
package se.lanteno.dynapp.fcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.DynappApplication;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.Action.ActionBuilder;
import se.lanteno.dynapp.resources.DrawableIds;
import se.lanteno.dynapp.statistics.StatisticsTracker;
import se.lanteno.dynapp.view.ConfirmDialogFragment;

public class GMSFCMDelegate implements FcmDelegate {
	private final Context context;

	@SuppressWarnings("unused")
	public GMSFCMDelegate(Context context) {
		this.context = context.getApplicationContext();
	}

	private String getAppName() {
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			//intentionally empty
		}
		// Falls back to DynApp when the package's application info cannot be read.
		final String applicationName = (String)(
				applicationInfo != null ?
						packageManager.getApplicationLabel(applicationInfo) :
						"DynApp");
		return applicationName;
	}

	private void updateBadgeCount(String badgeCount) {
		// With an activity in the foreground the badge is left unchanged; otherwise a
		// set-badge-count action runs with the raw badge string.
		if (getActivity() != null) {
			return;
		}
		if (badgeCount != null) {
			ActionBuilder action = new ActionBuilder();
			action.setAction("set-badge-count");
			action.setParameter(badgeCount);
			action.execute(context);
		}
	}

	@Override
	public void onNewToken(String token) {
		// Only a token that differs from the stored one is saved and, if push is enabled, passed
		// on to PushRegistration.
		if (FcmRegistration.isNewToken(context, token)) {
			FcmRegistration.storeToken(context, token);
			if (FcmRegistration.isPushEnabled(context)) {
				PushRegistration.register(context);
			}
		}
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		if (remoteMessage.getData() != null) {
			Map<String, String> data = remoteMessage.getData();
			String notificationID = data.get("id");
			String message = data.get("message");
			String action = data.get("action");
			String parameter = data.get("parameter");
			// The content field is handed on as the content argument of dispatchPush.
			String orderId = data.get("content");
			String badgeCount = data.get("badge");
			dispatchPush(message, action, parameter, orderId, badgeCount, notificationID);
			updateBadgeCount(badgeCount);
		}
	}

	protected PendingIntent createPendingIntent(String action, String parameter, String content, String id) {
		// Without an action, the notification simply opens the app's launcher activity; with one,
		// DynappActivity receives the action plus the optional parameter and content extras.
		if (action == null) {
			Intent intent = context.getPackageManager()
					.getLaunchIntentForPackage(context.getPackageName());
			intent.putExtra("se.lanteno.dynapp.OPENFROMNOTIFICATION", true);
			intent.putExtra("se.lanteno.dynapp.PUSH_NOTIFICATION_ID", id);
			// Request code 0 with FLAG_UPDATE_CURRENT means a newer notification's intent replaces
			// the extras of the previous pending intent.
			return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			Intent intent = new Intent(context, DynappActivity.class);
			intent.putExtra("se.lanteno.dynapp.OPENFROMNOTIFICATION", true);
			intent.putExtra("se.lanteno.dynapp.PUSH_NOTIFICATION_ID", id);
			intent.putExtra("action", action);
			if (parameter != null) {
				intent.putExtra("parameter", parameter);
			}
			if (content != null) {
				intent.putExtra("content", content);
			}
			return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
	}

	public FragmentActivity getActivity() {
		// Returns the current activity only when the application is a DynappApplication; null
		// means the app is treated as being in the background.
		Context ctx = context.getApplicationContext();
		if (ctx instanceof DynappApplication) {
			return ((DynappApplication) ctx).getCurrentActivity();
		} else {
			return null;
		}
	}

	protected void dispatchPush(String message, String action, String parameter, String content, String badgeCount, String id) {
		StatisticsTracker.INSTANCE.reportAction("push-received", id,"");
		// Messages without text are still counted, but produce no dialog or notification.
		if (TextUtils.isEmpty(message)) {
			return;
		}
		final FragmentActivity activity = getActivity();
		if (activity == null) {
			postNotification(message, action, parameter, content, badgeCount, id);
		} else {
			// The dialog is shown on the UI thread because Firebase delivers messages on a
			// background thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showDialog(activity, message, action, parameter, content);
				}
			});
		}
	}

	protected void postNotification(String message, String action, String parameter, String content, String badgeCount, String id) {
		NotificationManager notificationmanager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent contentIntent = createPendingIntent(action, parameter, content, id);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "push");

		builder.setSmallIcon(DrawableIds.drawableEnd);
		builder.setContentTitle(getAppName());
		builder.setAutoCancel(true);
		NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
		bigText.bigText(message);
		builder.setStyle(bigText);
		builder.setContentText(message);
		ThemeManager theme = ThemeManager2.getTheme(context);
		if (theme.hasColor("tint")) {
			// The notification light uses the theme tint, on for 1000 ms and off for 4000 ms.
			builder.setLights(theme.getColor("tint"), 1000, 4000);
		}

		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		// Vibrates after no delay for 200 ms, pauses 500 ms, then vibrates for 200 ms more.
		builder.setVibrate(new long[] { 0, 200, 500, 200 });
		builder.setContentIntent(contentIntent);

		Notification notification = builder.build();
		// The fixed id 1 makes each new notification replace the previous one.
		notificationmanager.notify(1, notification);
	}

	protected void showDialog(FragmentActivity activity, String message, String action, String parameter, String content) {
		DialogFragment dialog = ConfirmDialogFragment.newInstance(message, action, parameter, content);
		@SuppressLint("CommitTransaction")
		FragmentTransaction currentTransaction = activity.getSupportFragmentManager()
				.beginTransaction();
		// Any dialog already shown under the tag dialog is removed in the same transaction, so
		// only the newest message stays on screen.
		Fragment oldDialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
		if (oldDialog != null) {
			currentTransaction.remove(oldDialog);
		}
		dialog.show(currentTransaction, "dialog");
	}
}
