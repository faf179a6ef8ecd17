package se.lanteno.dynapp.action;

import android.content.Context;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.util.CollectionUtils;

public class DismissDialogActionHandler extends BaseActionHandler {

    private static final Set<String> actionNames = CollectionUtils.setOf("dismiss-dialog");

    /**
     * Returns true only when the fragment tagged "dialog" is a DialogFragment and dismiss() has been called on it.
     * Otherwise, including when no such fragment exists, it returns false.
     */
    public static boolean dismissDialog(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("dialog");

        if (fragment instanceof DialogFragment) {
            DialogFragment dialogFragment = (DialogFragment) fragment;
            dialogFragment.dismiss();
            return true;
        }
        return false;
    }

    @Override
    protected boolean handleAction(Context context, Action action) {
        // Any context that is not a FragmentActivity reports the action as unhandled.
        if (context instanceof FragmentActivity) {
            return dismissDialog((FragmentActivity) context);
        }
        return false;
    }

    @Override
    public Set<String> getActionNames() {
        return actionNames;
    }
}
