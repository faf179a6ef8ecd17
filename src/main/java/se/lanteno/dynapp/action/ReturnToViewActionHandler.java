/*
 * Returns the user to an earlier view named in the action's parameter, and can run a complete
 * action once that happens. The complete action waits in a static slot. It runs at once if the
 * current DynappActivity can return to the view itself. Otherwise this activity finishes with the
 * target view id as its result, and the action stays stored until triggerCompleteAction is called.
 */
package se.lanteno.dynapp.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.util.CollectionUtils;

public class ReturnToViewActionHandler extends AsyncCompleteAction {
    private static final Set<String> supportedActions = CollectionUtils.setOf("return-to-view");

    //Used to store one complete action at the time.
    private static Action pendingCompleteAction;

    /**
     * A null argument leaves any earlier pending action in place rather than clearing it.
     */
    public static void setPendingCompleteAction(Action action) {
        if (action != null) {
            ReturnToViewActionHandler.pendingCompleteAction = action;
        }
    }
    /**
     * Runs the pending action and clears it after it runs, so a later call does nothing until a
     * new action is stored.
     */
    public static void triggerCompleteAction(Context context) {
        if (pendingCompleteAction != null) {
            Log.d("COMPLETEACTION", "trigger CompleteAction:" + pendingCompleteAction.toString());
            pendingCompleteAction.execute(context);
            //Only Execute once
            pendingCompleteAction = null;
        }
    }

    @Override
    protected boolean handleAction(Context context, Action action) {
        return performAction(context, action, null);
    }

    @Override
    public Set<String> getActionNames() {
        return supportedActions;
    }

    @Override
    protected boolean performAction(Context context, Action action, final Action completeAction) {
        // An empty parameter means there is no target view, so nothing is stored or run.
        if (TextUtils.isEmpty(action.getParameter())) {
            return false;
        }
        if (context instanceof Activity) {
            Log.d("COMPLETEACTION", "setCompleteAction:" + (completeAction != null ? completeAction.toString() : "null"));
            setPendingCompleteAction(completeAction);
            String viewId = null;
            try {
                // The parameter may be JSON with a required "viewid" and an optional "message"
                // shown as a toast. When reading it fails, the whole parameter is the view id,
                // e.g. "home" targets view "home".
                JSONObject params = action.getParameterJson();
                viewId = params.getString("viewid");
                String message = params.optString("message", null);
                if (!TextUtils.isEmpty(message)) {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException ignore) {
                //Invalid parameters
                viewId = action.getParameter();
            }
            if (context instanceof DynappActivity && ((DynappActivity)context).returnToView(viewId)) {
                triggerCompleteAction(context);
                return true;
            }
            Activity activity = (Activity)context;
            // A root activity has nothing behind it to return to, so it stays open and the action
            // still counts as handled.
            if (activity.isTaskRoot()) {
                return true;
            }
            // The target travels under the "toViewId" extra of the result.
            Intent data = new Intent();
            data.putExtra("toViewId", viewId);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
            return true;
        }
        return false;
    }

}
