/*
 * Checks whether an installed activity can handle a phone call, web page, map, e-mail or SMS
 * intent. Each check builds a sample intent and queries the package manager for matching
 * activities.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

public class IntentSupport {

    /**
     * True when at least one activity matches the action and the URI; the sample URI only supplies
     * the scheme and data used for matching.
     */
    private static boolean canResolve(Context context, String action, String uri) {
        Intent councilIntent = new Intent(action);
        councilIntent.setData(Uri.parse(uri));

        PackageManager packageManager = context.getPackageManager();
        List activities = packageManager.queryIntentActivities(councilIntent, 0);

        return activities.size() > 0;
    }

    public static boolean canCall(Context context) {
        return canResolve(context, Intent.ACTION_CALL, "tel:5551231234");
    }

    public static boolean canOpenWebsite(Context context) {
        return canResolve(context, Intent.ACTION_VIEW, "http://www.vendor.example");
    }

    public static boolean canOpenMaps(Context context) {
        return canResolve(context, Intent.ACTION_VIEW, "http://maps.google.com/maps?daddr=0,0");
    }

    public static boolean canSendEmail(Context context) {

        // Matching uses only the send action and the octet-stream type, so any activity accepting
        // that shared type counts, not only mail apps.
        Intent councilIntent = new Intent(Intent.ACTION_SEND);
        councilIntent.setType("application/octet-stream");
        councilIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"name@example.com"});


        PackageManager pm = context.getPackageManager();
        List activities = pm.queryIntentActivities(councilIntent, 0);

        return activities.size() > 0;
    }

    public static boolean canSendSms(Context context) {
        return canResolve(context, Intent.ACTION_VIEW, "sms:");
    }
}
