// Stand-in for launcher.badge.api.BadgeUpdater (a launcher badge library, not served by a registry).
// The launcher is the host: the count is handed to it with the common badge broadcast
// (android.intent.action.BADGE_COUNT_UPDATE), naming the app's launcher activity.
// Only the members the app calls.
package launcher.badge.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class BadgeUpdater {

    public static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    private BadgeUpdater() {
    }

    /**
     * Sets the badge count on the app's launcher icon; 0 removes the badge.
     */
    public static void update(Context context, int count) throws UnsupportedLauncherException {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launchIntent != null ? launchIntent.getComponent() : null;
        if (component == null) {
            throw new UnsupportedLauncherException("No launcher activity for " + context.getPackageName());
        }
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", Math.max(count, 0));
        intent.putExtra("badge_count_package_name", component.getPackageName());
        intent.putExtra("badge_count_class_name", component.getClassName());
        context.sendBroadcast(intent);
    }
}
