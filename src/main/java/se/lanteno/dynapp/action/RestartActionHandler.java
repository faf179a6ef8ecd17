/*
 * Restarts the app by relaunching its launcher activity in a fresh task, and handles the "restart"
 * action by doing just that.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.util.CollectionUtils;

/**
 * An action that restarts the application.
 */
public class RestartActionHandler extends BaseActionHandler {
    private static final Set<String> supportedActions = CollectionUtils.setOf("restart");

    public static void restartApp(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        Intent startActivity = pm.getLaunchIntentForPackage(ctx.getPackageName());
        // Clearing the task drops every existing activity so the launch starts from scratch.
        // No-animation hides the switch, and the app's reload category is added to the launch
        // intent.
        startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity.addCategory("se.lanteno.dynapp.category.RELOAD");
        ctx.startActivity(startActivity);
    }

    @Override
    protected boolean handleAction(Context context, Action action) {
        restartApp(context);

        return true;
    }

    @Override
    public Set<String> getActionNames() {
        return supportedActions;
    }
}
