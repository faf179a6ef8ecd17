/*
 * Shows a notification dialog at most once per version of dynapp-notification.json. The file's
 * manifest entry is compared with the value saved in private preferences; when they differ, the
 * JSON is read, a dialog shows its message with an optional action, and the manifest entry is
 * saved. Everything runs on the caller's thread, so the Context must be able to show a dialog.
 */
package se.lanteno.dynapp.extras;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.StringIds;

public class NotificationDialog {
	private static final String TAG = "c";

    public static void showNotificationMessage(final Context context, ResourceLoader loader) {
        // Without a local file nothing is shown and no version is saved.
        if (!loader.existsLocally("dynapp-notification.json")) {
            return;
        }

        try {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("dynapp-notification.json", Context.MODE_PRIVATE);
            // The manifest entry serves as the version marker, so a changed entry makes the
            // message show again.
            if(!sharedPreferences.getString("dynapp-notification.json", "").equals(loader.getManifestEntry("dynapp-notification.json"))) {
                JSONObject json = new JSONObject(loader.readVerifiedString("dynapp-notification.json"));

                // optString gives "" for a missing key, so a file without a message shows no
                // dialog but still has its version saved below.
                String message = json.optString("message");
                String action = json.optString("action");

                if(message != null && message.length() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("");
                    builder.setMessage(message);
                    builder.setTitle(LocalizationManager.getInstance().getString(StringIds.NOTIFICATION_TITLE));
                    builder.setCancelable(true);

                    // The positive button gets a listener only when an action is set; the listener
                    // hands the whole JSON to ActionBuilder.applyJson, so action fields are read
                    // from the same object. Without an action the button just dismisses.
                    builder.setPositiveButton(LocalizationManager.getInstance().getString(StringIds.POSITIVE_BUTTON), TextUtils.isEmpty(action) ? null : new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Action.ActionBuilder actionBuilder = new Action.ActionBuilder();
                            actionBuilder.applyJson(context, json, null, false);
                            actionBuilder.execute(context);
                        }
                    });

                    // A negative button is offered only together with an action, as a way to
                    // decline it.
                    if (!TextUtils.isEmpty(action)) {
                        builder.setNegativeButton(LocalizationManager.getInstance().getString(StringIds.NEGATIVE_BUTTON), null);
                    }

                    builder.create().show();
                }

                // The version is saved only after a successful read and parse; an IOException or
                // JSONException skips this, so the next call tries again.
                String notificationMessageVersion = loader.getManifestEntry("dynapp-notification.json");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("dynapp-notification.json", notificationMessageVersion);
                // commit() writes synchronously, so the version is stored before this method
                // returns.
                editor.commit();
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not check version of message", e);
        } catch (JSONException e) {
            Log.d(TAG, "Could not parse dynapp-notification.json " +e);
        }
    }
}
