package se.lanteno.dynapp.action;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.c_2;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.util.CollectionUtils;

public class DismissDialogActionHandler extends BaseActionHandler {

    private static final Set<String> actionNames = CollectionUtils.setOf("dismiss-dialog");

    /**
     * Returns true only when the fragment tagged "dialog" is a c_2 and M() has been called on it.
     * Otherwise, including when no such fragment exists, it returns false.
     */
    public static boolean dismissDialog(FragmentActivity activity) {
        Fragment fragment = activity.A().e("dialog");

        if (fragment instanceof c_2) {
            c_2 dialogFragment = (c_2) fragment;
            dialogFragment.M();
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
