/*
 * Keeps one shared progress dialog showing while any caller holds it, tracking holders by key.
 * acquire registers the singleton for activity lifecycle callbacks, shows or re-shows the dialog
 * tagged progress_dialog_tag and records the key; release drops the key and, once none remain,
 * dismisses the dialog in the current activity and unregisters. On pause the dialog is dismissed
 * and its message kept, then rebuilt on resume. A release that finds no activity is deferred and
 * finished on the next resume.
 */
package se.lanteno.dynapp.dialogs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

import se.lanteno.dynapp.DynappApplication;

public class ProgressDialogManager implements Application.ActivityLifecycleCallbacks {
    private static ProgressDialogManager instance = new ProgressDialogManager();

    /**
     * Keys map to their messages; acquiring a, then b, then releasing a keeps the dialog, and
     * releasing b closes it. Repeating a key counts once.
     */
    private final Map<String, String> messages = new HashMap<>();
    /**
     * The fragment this manager created; null once dismissed on pause or release.
     */
    private ProgressDialogFragment progressDialog;
    /**
     * Set in onActivityPaused and used once in onActivityResumed to rebuild the dialog.
     */
    private String pendingMessage;
    private boolean pendingRestore;
    /**
     * True when release found no activity; pendingKey keeps the key so onActivityResumed can
     * finish the release.
     */
    private boolean deferredRelease = false;
    private boolean registered;
    private String pendingKey;

    private ProgressDialogManager() {
    }

    public static ProgressDialogManager getInstance() {
        if (instance == null) {
            synchronized (ProgressDialogManager.class) {
                if (instance == null) {
                    instance = new ProgressDialogManager();
                }
            }
        }

        return instance;
    }

    public synchronized void release(FragmentActivity activity, String key) {
        messages.remove(key);
        // Other holders remain, so the dialog stays up.
        if (messages.size() > 0) {
            return;
        }

        if (activity == null) {
            deferredRelease = true;
            pendingKey = key;
            return;
        }

        // Cleared so a later resume does not bring the dialog back.
        pendingRestore = false;
        Application app = activity.getApplication();

        if (app instanceof DynappApplication) {
            FragmentActivity tmpAct = ((DynappApplication) app).getCurrentActivity();
            // The application's current activity wins; a null one replaces the passed activity
            // only when no release was deferred, so a deferred release called from
            // onActivityResumed keeps the resumed activity.
            if (tmpAct != null || !deferredRelease) {
                activity = tmpAct;
            }

            if (activity == null) {
                deferredRelease = true;
                pendingKey = key;
                return;
            } else {
                deferredRelease = false;
            }

            FragmentManager mgr = activity.getSupportFragmentManager();
            Fragment frag = mgr.findFragmentByTag("progress_dialog_tag");

            // Only a dialog that is still showing is dismissed.
            if (frag != null && frag instanceof DialogFragment) {
                Dialog dialog = ((DialogFragment) frag).getDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }

        // Unregisters even when the application is not a DynappApplication and no dialog was
        // dismissed.
        progressDialog = null;
        app.unregisterActivityLifecycleCallbacks(this);
        registered = false;
    }

    public synchronized void acquire(FragmentActivity activity, String key,
            String message) {
        // Registers the lifecycle callbacks only once until release unregisters them.
        if (!registered) {
            // First activation
            activity.getApplication().registerActivityLifecycleCallbacks(this);
            registered = true;
        }
        // A new acquire cancels any release still waiting for an activity.
        deferredRelease = false;
        FragmentManager mgr = activity.getSupportFragmentManager();
        Fragment frag = mgr.findFragmentByTag("progress_dialog_tag");
        // An existing tagged fragment keeps its first message; a hidden dialog is only shown
        // again, and a new fragment is made only when none is tracked.
        if (frag != null && frag instanceof DialogFragment) {
            Dialog dialog = ((DialogFragment) frag).getDialog();
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }

        } else {
            if (progressDialog == null) {
                progressDialog = ProgressDialogFragment.newInstance(message);
                progressDialog.show(mgr, "progress_dialog_tag");
            }
        }
        messages.put(key, message);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity instanceof FragmentActivity) {
            FragmentActivity fragAct = (FragmentActivity) activity;
            FragmentManager mgr = fragAct.getSupportFragmentManager();
            Fragment frag = mgr.findFragmentByTag("progress_dialog_tag");
            if (frag instanceof ProgressDialogFragment) {
                ProgressDialogFragment pFrag = (ProgressDialogFragment) frag;
                pendingMessage = pFrag.getArguments().getString("message");
                pendingRestore = true;
                // Allows the dismissal even if the activity state has already been saved.
                pFrag.dismissAllowingStateLoss();
                progressDialog = null;
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof FragmentActivity) {
            FragmentActivity fragAct = (FragmentActivity) activity;
            FragmentManager mgr = fragAct.getSupportFragmentManager();
            Fragment frag = mgr.findFragmentByTag("progress_dialog_tag");
            // Rebuilds the dialog only when none exists, one was dismissed on pause and no release
            // is pending; otherwise a pending release is finished with this activity.
            if (frag == null && pendingRestore && !deferredRelease) {
                progressDialog = ProgressDialogFragment
                        .newInstance(pendingMessage);
                progressDialog.show(mgr, "progress_dialog_tag");
                pendingMessage = null;
                pendingRestore = false;
            } else {
                if (deferredRelease) {
                    release(fragAct, pendingKey);
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

}
