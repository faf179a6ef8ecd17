/*
 * Shows an upgrade screen with localized texts and the app's label. The button runs the action
 * JSON passed in the "upgradeaction" extra. While the screen is resumed, a receiver waits for
 * ACTION_PACKAGE_REPLACED for this app's own package. When that arrives, it starts the intent
 * passed in "UpgradedDoneIntent", if there is one, and finishes. The receiver is registered in
 * onResume and unregistered in onPause, so it listens only while the screen is in the foreground.
 */
package se.lanteno.dynapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import forceupgrade.ui.res.Ids;
import forceupgrade.ui.res.Layouts;
import forceupgrade.ui.res.ResourceKeys;

public class ForceUpgradeActivity extends Activity
{
    private static final String TAG = ForceUpgradeActivity.class.getSimpleName();
    private Button upgradeButton;
    private TextView messageView;
    private TextView detailView;
    private TextView appNameView;
    /**
     * Reacts only to replacement of this app's package; broadcasts for other packages are ignored.
     */
    private BroadcastReceiver upgradeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                Uri packageName = intent.getData();
                // For a package: data URI, the scheme-specific part is the package name.
                if (getPackageName().equals(packageName.getSchemeSpecificPart()))
                {
                    // The follow-up intent is optional; without it the activity just finishes.
                    Intent activity = getIntent().getParcelableExtra("se.lanteno.dynapp.UpgradedDoneIntent");
                    if (activity != null) {
                        try {
                            startActivity(activity);
                        } catch (ActivityNotFoundException e) {
                            // A missing target is logged, and the activity still finishes below.
                            Log.e(TAG, "Could not start activity from intent: " + e.getMessage(), e);
                        }
                    }
                    finish();
                }
            }
        }
    };

    /**
     * The "package" data scheme is required, because package broadcasts carry a data URI and a
     * filter with no data would not match them.
     */
    private IntentFilter createIntentFilter()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addDataScheme("package");
        return intentFilter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.FORCE_UPGRADE);

        upgradeButton = (Button) findViewById(Ids.UPGRADE_BUTTON);
        ProgressBar progressBar = (ProgressBar) findViewById(Ids.PROGRESS);
        TextView extraText = (TextView) findViewById(Ids.EXTRA_TEXT);
        messageView = (TextView) findViewById(Ids.MESSAGE);
        detailView = (TextView) findViewById(Ids.DETAIL);
        appNameView = (TextView) findViewById(Ids.APP_NAME);

        upgradeButton.setText(LocalizationManager.getInstance().getString(ResourceKeys.UPGRADE_BUTTON_TEXT));
        messageView.setText(LocalizationManager.getInstance().getString(ResourceKeys.MESSAGE_TEXT));
        detailView.setText(LocalizationManager.getInstance().getString(ResourceKeys.DETAIL_TEXT));
        PackageManager packageManager = getPackageManager();
        appNameView.setText(getApplicationInfo().loadLabel(packageManager));

        Intent i = getIntent();
        i.getStringExtra("se.lanteno.dynapp.Version");
        // Final so the click listener can read it; it may be null when the extra is absent.
        final String upgradeAction = i.getStringExtra("se.lanteno.dynapp.upgradeaction");

        upgradeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // The extra is parsed on each click; malformed JSON is logged and the click
                    // does nothing.
                    JSONObject actionMessage = new JSONObject(upgradeAction);
                    Action.ActionBuilder builder = new Action.ActionBuilder();
                    // Fills the builder from the JSON before execute runs the action.
                    builder.applyJson(getBaseContext(), actionMessage, null, false);
                    builder.execute(getBaseContext());

                } catch (JSONException e)
                {
                    Log.e(TAG, "Could not read upgradeaction", e);
                }
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume.
        unregisterReceiver(upgradeReceiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        IntentFilter intentFilter = createIntentFilter();
        // A new filter is built and the receiver is registered each time the activity resumes.
        registerReceiver(upgradeReceiver, intentFilter);
    }
}
