package se.lanteno.dynapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import se.lanteno.dynapp.statistics.StatisticsTracker;

/**
 * Launch activity of the app; apps may use a subclass of it. Starts the bootstrap task unless it is not the task root.
 */
public class LauncherActivity extends Activity
{

    private static final String TAG = LauncherActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The push-opened event is sent before the task-root check, so it is counted even when the
        // activity finishes right away.
        if (intent.getBooleanExtra("se.lanteno.dynapp.OPENFROMNOTIFICATION", false))
        {
            String pushId = intent.getStringExtra("se.lanteno.dynapp.PUSH_NOTIFICATION_ID");
            StatisticsTracker.INSTANCE.reportAction("push-opened", pushId, "");
        }
        // Finish instead of launching when a plain launcher start hits a task that already has a root.
        if (!isTaskRoot())
        {
            String action = intent.getAction();
            // Only a plain launcher start finishes early: MAIN with the LAUNCHER category, no
            // RELOAD category and no CLEAR_TASK flag. Reload restarts and other intents carry on.
            if (!intent.hasCategory("se.lanteno.dynapp.category.RELOAD") && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN) && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0)
            {
                Log.w(TAG, "Main Activity is not the root.  Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        }
        setContentView(LayoutIds.LAUNCHER);
        // The environment is initialised before the bootstrap task starts.
        AppEnvironment.init(this);
        new BootstrapTask(this).execute();
    }
}
