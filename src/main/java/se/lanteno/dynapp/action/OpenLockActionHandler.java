/*
 * Opens a lock described by the action's parameter and, once the lock is passed, runs the unlock
 * action configured in it. When the config asks for device unlock and the device has a secure lock
 * screen, the system credential screen is started for result. The config and action then wait in
 * static fields until the hosting activity forwards the result to onActivityResult. Otherwise a
 * saved secret that is still valid runs the unlock action at once; failing that, a lock dialog
 * asks the user.
 */
package se.lanteno.dynapp.action;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.util.Set;

import org.json.JSONException;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.UnlockConfig;
import se.lanteno.dynapp.dialogs.LockDialogFragment;
import se.lanteno.dynapp.util.CollectionUtils;
import se.lanteno.dynapp.util.ViewUtils;

public class OpenLockActionHandler extends BaseActionHandler {
    private static final Set<String> supportedActions = CollectionUtils.setOf("openlock");

    private static final String logTag = OpenLockActionHandler.class.getSimpleName();

    // Request code for the device credential confirmation; the activity forwards its result here.
    public static final int DEVICE_CREDENTIAL_REQUEST = 18909;

    // Used between handleAction invocation and result for device credentials request.
    private static UnlockConfig pendingLock;
    /**
     * Read only while pendingLock is set, so it does not need clearing on its own.
     */
    private static Action pendingAction;

    /**
     * Runs the stored unlock action only for the matching request code with RESULT_OK, so a
     * cancelled confirmation does nothing. pendingLock is cleared in every case, so a stale lock
     * cannot run on a later result.
     */
    public static void onActivityResult(int requestCode, int resultCode) {
        if (requestCode == DEVICE_CREDENTIAL_REQUEST && resultCode == Activity.RESULT_OK && pendingLock != null) {
            try {
                pendingLock.runUnlockAction(pendingAction.getTitle(), pendingAction.getContent(), pendingAction.getExtras());
            } catch (JSONException e) {
                Log.e(logTag, "Device Credential Confirmed but could not open unlock action");
            }
        }
        pendingLock = null;
    }

    @Override
    protected boolean handleAction(Context context, Action action) {
        if (!TextUtils.isEmpty(action.getParameter())) {
            try {
                // The parameter is the lock configuration. A parse failure, or any other exception
                // below, lands in the catch and the action is reported as not handled.
                UnlockConfig lockConfig = new UnlockConfig(context, action.getParameter());
                // Device-credential unlocking needs API 21; older devices go straight to the
                // saved-secret and dialog path.
                if (lockConfig.isUnlockDevice() && Build.VERSION.SDK_INT >= 21) {
                    KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                    boolean open = true;
                    // From API 23 on, a device without a secure lock screen skips the credential
                    // screen and falls back to the saved secret or the dialog.
                    if (Build.VERSION.SDK_INT >= 23 && !keyguardManager.isDeviceSecure()) {
                        open = false;
                    }
                    if (context instanceof Activity && open) {
                        Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(action.getTitle(), lockConfig.getMessage());
                        // The returned intent is null when the keyguard is not secure, which also
                        // leads to the fallback.
                        if (intent != null) {
                            ((Activity)context).startActivityForResult(intent, DEVICE_CREDENTIAL_REQUEST);
                            pendingLock = lockConfig;
                            pendingAction = action;
                            return true;
                        }
                    }
                }
                // A saved secret that is still valid skips the prompt and runs the unlock action
                // directly, returning its result.
                if (lockConfig.isSavedSecretValid()) {
                    return lockConfig.runUnlockAction(action.getTitle(), action.getContent(), action.getExtras());
                }
                // Otherwise the lock dialog receives the raw parameter plus the action's content,
                // title and extras, so it can run the unlock action itself; the context must be a
                // FragmentActivity here.
                LockDialogFragment dialog = LockDialogFragment.newInstance(action.getParameter(), action.getContent(), action.getTitle(), action.getExtras());
                ViewUtils.showDialog((FragmentActivity)context, dialog);
                return true;
            } catch (Exception ex) {
                Log.d(logTag, "Bad lock configuration", ex);
                return false;
            }
        }
        return false;
    }

    @Override
    public Set<String> getActionNames() {
        return supportedActions;
    }
}
