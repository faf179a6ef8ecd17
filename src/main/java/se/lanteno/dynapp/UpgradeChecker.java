/*
 * Compares the installed version name with the version in the verified version-android.json
 * document and, when the installed one is older, either starts ForceUpgradeActivity or shows an
 * upgrade prompt. checkForUpgrade drives the flow: it reads and parses the document and asks
 * isUpgradeRequired, which reads the package version and calls isVersionOutdated. It then branches
 * on the forceupgrade key. The prompt is rate-limited by a timestamp in shared preferences, read
 * by wasCheckedRecently and written by recordUpgradeCheck. buildUpgradeAction turns the action,
 * parameter and upgradeurl keys into action JSON for the forced path and for non-market urls in
 * the prompt.
 */
package se.lanteno.dynapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import library.resources.keys.ResourceKeys;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpgradeChecker
{
    private static final String TAG = UpgradeChecker.class.getSimpleName();

    /**
     * All four texts come from the document and pass through placeholder replacement. The dialog
     * cannot be cancelled by back or outside taps, so it closes only through a button. The ignore
     * button just dismisses it, leaving the reminder timestamp to hold the prompt back.
     */
    private static void showUpgradeDialog(final Activity activity, final JSONObject upgrade)
    {
        final String title = LocalizationManager.getInstance().replacePlaceholders(upgrade.optString("title"));
        final String message = LocalizationManager.getInstance().replacePlaceholders(upgrade.optString("message"));
        final String ignoreLabel = LocalizationManager.getInstance().replacePlaceholders(upgrade.optString("ignorelabel"));
        final String upgradeLabel = LocalizationManager.getInstance().replacePlaceholders(upgrade.optString("upgradelabel"));

        AlertDialog.Builder upgradeDialogBuilder = new AlertDialog.Builder(activity);
        upgradeDialogBuilder.setCancelable(false).setTitle(title).setMessage(message).setNegativeButton(ignoreLabel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface anInterface, int i)
            {
                anInterface.dismiss();
            }
        });
        upgradeDialogBuilder.setPositiveButton(upgradeLabel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Market links are opened directly, anything else is run as an action.
                final String url = upgrade.optString("upgradeurl");
                if ((url != null) && "market".equals(Uri.parse(url).getScheme()))
                {
                    final Uri uri = Uri.parse(url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    activity.startActivity(intent);
                }
                else
                {
                    try
                    {
                        final JSONObject actionJson = buildUpgradeAction(upgrade);
                        final Action.ActionBuilder actionBuilder = new Action.ActionBuilder();
                        // The action JSON is applied and executed against the activity. A
                        // JSONException from building it is logged, and the dialog still closes.
                        actionBuilder.applyJson(activity, actionJson, null, false);
                        actionBuilder.execute(activity);
                    }
                    catch (JSONException e)
                    {
                        Log.e(TAG, "Can't read upgrade action", e);
                    }
                }

                dialog.dismiss();
            }
        });
        upgradeDialogBuilder.show();
    }


    /**
     * Builds and returns an upgrade action for the given json object. The action and
     * parameter properties are copied; if no action is specified, a non-empty upgradeurl
     * is turned into an open url action.
     * @param upgrade the json object as read from the version document
     * @return an action json object
     * @throws JSONException if a value can't be put into the action object
     */
    private static JSONObject buildUpgradeAction(JSONObject upgrade) throws JSONException
    {
        final String action = upgrade.optString("action");
        final String parameter = upgrade.optString("parameter");

        JSONObject actionJson = new JSONObject();
        if (action != null)
        {
            actionJson.put("action", action);
        }

        if (parameter != null)
        {
            actionJson.put("parameter", parameter);
        }

        // Without an action, the upgradeurl becomes an openurl action
        final String upgradeUrl = upgrade.optString("upgradeurl");
        // optString yields an empty string for absent keys, so the copied values may be empty.
        // Example: with action absent and upgradeurl set to a web address, the result has action
        // openurl and that address as parameter, replacing the empty copied parameter.
        if (TextUtils.isEmpty(action) && !TextUtils.isEmpty(upgradeUrl))
        {
            actionJson.put("action", "openurl");
            actionJson.put("parameter", upgradeUrl);
        }

        return actionJson;
    }

    private static boolean isUpgradeRequired(Activity activity, JSONObject upgrade)
    {
        final String requiredVersion = upgrade.optString("version");
        // A blank or absent version in the document means no upgrade is needed, whatever the
        // installed version.
        if ((requiredVersion == null) || (requiredVersion.trim().length() == 0))
        {
            return false;
        }

        String currentVersion;
        try
        {
            currentVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        }
        catch (Throwable e)
        {
            // If the installed version name cannot be read, an upgrade is treated as required.
            Log.w(TAG, "Failed to get version name.", e);
            return true;            
        }
        return isVersionOutdated(currentVersion, requiredVersion);
    }

    private static boolean wasCheckedRecently(Activity activity, int reminderPeriodSeconds)
    {
        // Uses the same preferences file and key as recordUpgradeCheck; changing one without the
        // other breaks the rate limit.
        SharedPreferences prefs = activity.getSharedPreferences("dynapp.upgrade.last", Activity.MODE_PRIVATE);
        long lastCheck = prefs.getLong("dynapp.upgrade.last", 0L);

        long now = System.currentTimeMillis();
        long reminderPeriod = TimeUnit.SECONDS.toMillis(reminderPeriodSeconds);
        // The seconds are converted to milliseconds and compared with the stored time. Example: a
        // period of 3600 gives 3,600,000 ms, so a check stored 10 minutes ago is recent and one
        // stored 2 hours ago is not. With nothing stored, the value 0 counts as long ago.
        return lastCheck > (now - reminderPeriod);
    }

    /**
     * Reads the upgrade document version-android.json. If the application
     * version is outdated it either starts a forced upgrade or shows an
     * alert box suggesting to upgrade.
     */
    public static void checkForUpgrade(Activity activity, boolean forced, Intent intent)
    {
        Log.i(TAG, "Upgrade check initiated.");
        String json = null;
        try
        {
            ResourceLoader rl = new ResourceLoader(activity);
            // Any IOException while reading the verified document ends the check with only a log
            // line.
            json = rl.readVerifiedString("version-android.json");
        }
        catch (IOException e)
        {
            Log.i(TAG, "No upgrade information available.");
            return;
        }

        try
        {
            // Malformed JSON here, or a failure inside buildUpgradeAction, is caught below and
            // only logged.
            JSONObject upgrade = new JSONObject(json);
            if (isUpgradeRequired(activity, upgrade))
            {
                String version = upgrade.optString("version");
                if (version == null)
                {
                    Log.e(TAG, "No version, forceupgrade failed");
                    return;
                }
                // Reminder period in seconds, with the given default when the key is absent; it
                // matters only on the unforced prompt path.
                int reminderPeriod = upgrade.optInt("reminderperiod", 0xa8c0);
                // Forced upgrades ignore both the reminder period and the forced argument,
                // starting the upgrade activity whenever an upgrade is required.
                if (upgrade.optBoolean("forceupgrade", false))
                {
                    Log.i(TAG, "forceupgrade");
                    Intent serviceIntent = new Intent(activity, ForceUpgradeActivity.class);
                    serviceIntent.putExtra("se.lanteno.dynapp.Version", version);

                    final JSONObject actionJson = buildUpgradeAction(upgrade);
                    // Without an action there is nothing to pass to the upgrade activity, so
                    // nothing is started.
                    if (TextUtils.isEmpty(actionJson.optString("action")))
                    {
                        Log.e(TAG, "No upgradeaction, forceupgrade failed");
                        return;
                    }

                    serviceIntent.putExtra("se.lanteno.dynapp.upgradeaction", actionJson.toString());
                    serviceIntent.setFlags(0x10008000);

                    if (intent != null)
                    {
                        // The caller's intent, such as ReloadListener's relaunch intent, travels
                        // as an extra to the upgrade activity.
                        serviceIntent.putExtra("se.lanteno.dynapp.UpgradedDoneIntent", intent);
                    }

                    try
                    {
                        activity.startActivity(serviceIntent);
                    }
                    catch (RuntimeException e)
                    {
                        Log.e(TAG, "Unable to start ForceUpgradeService");
                        // If the activity cannot be started, a localized error dialog is shown
                        // instead.
                        showUpgradeErrorDialog(activity);
                    }
                }
                else if (forced || !UpgradeChecker.wasCheckedRecently(activity, reminderPeriod))
                {
                    UpgradeChecker.showUpgradeDialog(activity, upgrade);
                    UpgradeChecker.recordUpgradeCheck(activity); 
                }               
            }
        }
        catch (JSONException e)
        {
            Log.w(TAG, "Failed to parse upgrade document.", e);
        }
    }

    private static void showUpgradeErrorDialog(Activity activity)
    {
        // Title, message and button text are looked up by key in LocalizationManager; the single
        // button only closes the dialog.
        AlertDialog.Builder upgradeDialogBuilder = new AlertDialog.Builder(activity).setCancelable(false).setTitle(LocalizationManager.getInstance().getString(ResourceKeys.ERROR_TITLE)).setMessage(LocalizationManager.getInstance().getString(ResourceKeys.ERROR_MESSAGE));

        upgradeDialogBuilder.setPositiveButton(LocalizationManager.getInstance().getString(ResourceKeys.BUTTON_OK), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        upgradeDialogBuilder.show();
    }

    private static void recordUpgradeCheck(Activity activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences("dynapp.upgrade.last", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("dynapp.upgrade.last", System.currentTimeMillis());
        // commit writes synchronously, so a check made right after this already sees the new
        // timestamp.
        edit.commit();
    }

    /*
     * isVersionOutdated(String current, String required)
     * @current         Current application version
     * @required        Required application version
     *
     * Return true if the required version is higher than the current
     *
     * Compares the app version with the required version described in
     * the version document and returns true if a newer version is
     * required.
     *
     * This will make 3.9.1 > 3.9
     */
    protected static boolean isVersionOutdated(String current, String required)
    {
        // An empty or missing installed version counts as outdated. It is tested before the
        // required version, so this holds even when the required version is also empty.
        if (current == null || current.equals(""))
        {
            return true;
        }

        if (required == null || required.equals("") || current.equals(required))
        {
            return false;
        }

        final String[] reqs = required.split("\\.");
        final String[] cur = current.split("\\.");

        // Parts are compared as integers from left to right over the shorter length. So current
        // 3.10 against required 3.9 compares 10 with 9 and returns false, unlike string order.
        for (int i = 0; i < reqs.length && i < cur.length; ++i)
        {
            try
            {
                int r = Integer.parseInt(cur[i]);
                int q = Integer.parseInt(reqs[i]);
                if (r > q)
                { // 3.9.2 > 3.9.1
                    return false;
                }
                else if (q > r)
                { // 3.9.1 < 3.9.2
                    return true;
                }
            }
            catch (NumberFormatException e)
            { // unparsable parts count as not outdated
                return false;
            }
        }
        // if we get here, then all matched so far and we just need to test the lengths
        return reqs.length > cur.length;
    }
}
