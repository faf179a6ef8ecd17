/*
 * Shows a localized syncing message, requests a sync with itself as the result listener, and acts
 * on the outcome. On success it relaunches the app's launch activity; on failure it resets the
 * config, shows a toast and closes.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ForceSyncActivity extends AppCompatActivity implements ResultListener
{
    private static final String TAG = ForceSyncActivity.class.getSimpleName();

    @Override
    public void onResult(int result, String errorMessage)
    {
        // Result codes 0 and 1 both count as success; any other code is a failure.
        if (result == 0 || result == 1)
        {
            Log.d(TAG, "Sync completed, restarting.");
            restartApp();
        } else
        {
            Log.d(TAG, "Sync failed");
            // Resets the stored config before closing, so the next start does not reuse a failed
            // load.
            DynappConfig.reset(this);
            Toast.makeText(this, "Failed to load application", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Restarts the app from its launch activity with the reload category.
     */
    private void restartApp()
    {
        Context ctx = getBaseContext();
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The RELOAD category makes LauncherActivity skip its not-task-root finish check, so the
        // restart goes through.
        intent.addCategory("se.lanteno.dynapp.category.RELOAD");
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.FORCE_SYNC);
        TextView syncMessage = (TextView) findViewById(ViewIds.SYNC_MESSAGE);
        syncMessage.setText(LocalizationManager.getInstance().getString(StringIds.SYNCING_MESSAGE));
        SyncScheduler.requestSync(this, this);
    }
}
