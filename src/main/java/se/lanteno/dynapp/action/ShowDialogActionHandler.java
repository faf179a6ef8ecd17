/*
 * Shows a message dialog built from the action parameter and hands the dialog a response action as
 * its callback.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.dialogs.MessageDialogFragment;
import se.lanteno.dynapp.util.CollectionUtils;

public class ShowDialogActionHandler extends AsyncCompleteAction {

    private static final String TAG = ShowDialogActionHandler.class.getSimpleName();
    private static final Set<String> ACTION_NAMES = CollectionUtils.setOf(
            "show-dialog"
    );

    @Override
    protected boolean handleAction(Context context, Action action) {
        // Run directly, the dialog gets a null callback.
        return performAction(context, action, null);
    }

    @Override
    public Set<String> getActionNames() {
        return ACTION_NAMES;
    }

    @Override
    protected boolean performAction(Context context, Action action, Action responseAction) {
        // The dialog needs the support FragmentManager, so any other kind of context fails the
        // action and nothing is shown.
        if (context instanceof FragmentActivity) {
            MessageDialogFragment dialog = MessageDialogFragment.newInstance(action.getParameter());
            dialog.setCallback(responseAction);
            // Shown under the tag messageDialog; an earlier dialog with that tag is not removed
            // first.
            dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "messageDialog");
            return true;
        } else {
            Log.w(TAG, "Dialogs requires context to be instance of FragmentActivity");
            return false;
        }
    }
}
