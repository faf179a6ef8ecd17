/*
 * Handles "back" and "dismiss-view" by running the DynappActivity's back handling after setting
 * RESULT_OK. The result intent carries the completion action, if there is one, under the
 * "backaction" extra for the caller to run; plain handleAction passes none.
 */
package se.lanteno.dynapp.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.util.CollectionUtils;

public class BackActionHandler extends AsyncCompleteAction {

	private static final Set<String> actionNames = CollectionUtils.setOf("back", "dismiss-view");

	@Override
	protected boolean handleAction(Context context, Action action) {
	    return performAction(context, action, null);
	}

	@Override
	public Set<String> getActionNames() {
		return actionNames;
	}

    @Override
    protected boolean performAction(Context context, Action action, Action completeAction) {
        if (context instanceof DynappActivity) {
            Intent intent = new Intent();
            if (completeAction != null) {
                intent.putExtra("backaction", completeAction);
            }
            DynappActivity activity = (DynappActivity) context;
            // The result is set before onBackPressed, because the activity may finish during that
            // call and deliver the result.
            activity.setResult(Activity.RESULT_OK, intent);
            activity.onBackPressed();
            return true;
        } else {
            // Any context that is not a DynappActivity gives false and nothing happens.
            return false;
        }
    }
}
