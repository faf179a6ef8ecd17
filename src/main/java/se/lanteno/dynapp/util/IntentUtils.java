package se.lanteno.dynapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentUtils {

	/**
	 * Starts an activity for the action and data uri. Outside an activity the intent gets its own
	 * task. Throws ActivityNotFoundException when no app handles it.
	 */
	public static void startIntent(Context context, String action, Uri uri) {
		Intent intent = new Intent(action, uri);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
