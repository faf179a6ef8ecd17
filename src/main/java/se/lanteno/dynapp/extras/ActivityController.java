/*
 * Holds per-activity Dynapp state: the current Action, kept in a ViewModel so it outlives activity
 * recreation, the page JSON loaded for that action, and fragment tags for the main, detail and
 * drawer slots. The constructor takes the action from the ViewModel, else from intent extras, else
 * from the bootstrap root action, and then reads page flags from its extras. Three random group
 * ids are recorded with ResourceLoader, and onLocaleChanged maps a changed id to the matching
 * GroupChangeListener callback. The activity drives the rest through the register and unregister
 * pairs, saveState, and the title and orientation helpers.
 */
package se.lanteno.dynapp.extras;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.BootstrapTask;
import se.lanteno.dynapp.view.ActionViewModel;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.DynappApplication;
import se.lanteno.dynapp.DynappConfig;
import se.lanteno.dynapp.FragmentRegistry;
import se.lanteno.dynapp.LocaleListener;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.action.RestartActionHandler;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.connectivity.ConnectivityReceiver;
import se.lanteno.dynapp.statistics.StatisticsTracker;

public class ActivityController implements LocaleListener {
    private static final String TAG = "a";
    /**
     * Activity class resolved from the bundled config on first use and shared by all instances;
     * lock guards its first assignment.
     */
    private static Class activityClass;
    private static final Object lock = new Object();
    private final AppCompatActivity activity;
    /**
     * The ViewModel holding the current Action.
     */
    private ActionViewModel viewModel;
    /**
     * Config JSON of the current action. It stays null until getPageJson or reloadPageJson loads
     * it, and updateAction and fragment-group changes refresh it.
     */
    private JSONObject pageJson;
    /**
     * Random per-instance ids under which ResourceLoader tracks this controller's groups. Unlike
     * the fragment tags, they are not saved, so a recreated activity gets new ones.
     */
    private final String fragmentGroupId = UUID.randomUUID().toString();
    private final String detailGroupId = UUID.randomUUID().toString();
    private final String drawerGroupId = UUID.randomUUID().toString();
    /**
     * Fragment tags that saveState stores and init restores, so the same fragments can be found
     * again after recreation. init always leaves them non-null.
     */
    private String fragmentTag = null;
    private String detailTag = null;
    private String drawerTag = null;
    /**
     * True when the instance was created from a saved bundle, because saveState always writes
     * true.
     */
    private boolean hasRestarted;
    /**
     * The splash, isRoot and shakeAction values come from readPageFlags. They keep their defaults
     * when the action or its extras are missing.
     */
    private String splash;
    private boolean isRoot;
    private boolean shakeAction;
    private final GroupChangeListener listener;
    private ConnectivityReceiver connectivityReceiver;

    /**
     * Callbacks fired by onLocaleChanged for whichever of the three groups changed.
     */
    public interface GroupChangeListener {
        void onFragmentChanged();

        void onDetailChanged();

        void onDrawerChanged();
    }

    public ActivityController(
            final AppCompatActivity aActivity, final GroupChangeListener aGroupChangeListener,
            final Intent aIntent,
            final Bundle aSavedInstanceState) {
        activity = aActivity;
        listener = aGroupChangeListener;
        // The ViewModel is fetched before init because init reads the current action from it. A
        // ViewModel that already holds an action, as after recreation, makes init skip loading the
        // root action.
        viewModel = new ViewModelProvider(activity).get(ActionViewModel.class);
        init(aIntent, aSavedInstanceState);
    }

    /**
     * Reports the push-opened statistic once per intent. The flag is reset to false on the intent
     * itself, so handling the same intent again reports nothing.
     */
    public static void handleOpenFromNotification(Intent aIntent, Context context) {
        if (aIntent.getBooleanExtra("se.lanteno.dynapp.OPENFROMNOTIFICATION", false)) {
            aIntent.putExtra("se.lanteno.dynapp.OPENFROMNOTIFICATION", false);
            String pushNotificationId = aIntent.getStringExtra("se.lanteno.dynapp.PUSH_NOTIFICATION_ID");
            StatisticsTracker.INSTANCE.reportAction("push-opened", pushNotificationId, "");
        }
    }

    /**
     * Get an intent for the current Dynapp Activity.
     *
     * @param aContext A context to use to instantiate the new intent.
     * @return The new intent.
     */
    public static Intent createActivityIntent(final Context aContext) {
        // The first caller resolves the class inside the lock, and the inner check stops a second
        // resolution. Later callers take the cached class without locking.
        if (activityClass == null) {
            synchronized (lock) {
                if (activityClass == null) {
                    activityClass = resolveActivityClass(aContext);
                }
            }
        }
        return new Intent(aContext, activityClass);
    }

    /**
     * Reads the activity class name from DynappConfig, and an empty name falls back to
     * DynappActivity. Any failure, including an unknown class name, becomes a RuntimeException
     * carrying the name. The static field is assigned here as well as returned.
     */
    private static Class resolveActivityClass(final Context aContext) {
        String lActivityClassName = null;
        try {
            DynappConfig lConfig = DynappConfig.loadFromAssets(aContext);
            lActivityClassName = lConfig.getActivity();

            if (!TextUtils.isEmpty(lActivityClassName)) {
                activityClass = Class.forName(lConfig.getActivity());
            } else {
                activityClass = DynappActivity.class;
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not create activity class " + lActivityClassName, e);
        }
        return activityClass;
    }

    /**
     * A null or empty tag returns null without querying the fragment manager.
     */
    public static Fragment findFragment(FragmentActivity aActivity, String aTag) {
        if (!TextUtils.isEmpty(aTag)) {
            return aActivity.getSupportFragmentManager().findFragmentByTag(aTag);
        }
        return null;
    }

    /**
     * Reuses the tag stored under aTag in aSavedInstanceState, or generates a new UUID.
     * The result is never null.
     */
    public static String restoreOrGenerateTag(String aTag, Bundle aSavedInstanceState) {
        // Example: a saved bundle without the key makes getString return null, and the next line
        // generates a fresh UUID. With no bundle at all, the UUID is generated here directly.
        String lTag = aSavedInstanceState != null ? aSavedInstanceState.getString(aTag) : UUID.randomUUID().toString();
        return lTag != null ? lTag : UUID.randomUUID().toString();
    }

    private void init(Intent aIntent, Bundle aSavedInstanceState) {
        // Notification handling runs before anything else, so every creation from a flagged intent
        // is reported.
        handleOpenFromNotification(aIntent, activity);
        fragmentTag = restoreOrGenerateTag("fragmentTag", aSavedInstanceState);
        detailTag = restoreOrGenerateTag("detailTag", aSavedInstanceState);
        drawerTag = restoreOrGenerateTag("drawerTag", aSavedInstanceState);
        hasRestarted = aSavedInstanceState != null && aSavedInstanceState.getBoolean("hasRestarted");
        // Each group id is recorded with this controller passed as the LocaleListener, which links
        // later onLocaleChanged calls to these ids. The detail and drawer groups also get
        // root.json and dynapp-notification.json recorded as entries.
        ResourceLoader.recordSyncFile(activity, this, fragmentGroupId);
        ResourceLoader.recordSyncFile(activity, this, detailGroupId);
        ResourceLoader.recordSyncFile(activity, this, drawerGroupId);
        ResourceLoader.recordSyncEntry(activity, detailGroupId, "root.json");
        ResourceLoader.recordSyncEntry(activity, drawerGroupId, "dynapp-notification.json");
        // An action already in the ViewModel wins over the intent, so after recreation the action
        // set by updateAction is kept.
        if (currentAction() == null) {
            loadRootAction(aIntent);
        }
        // Flags are read after loading so they come from whichever action was chosen.
        readPageFlags();
    }

    /**
     * Intent extras are tried first and the bootstrap root action second. Load errors are only
     * logged, so the action can stay null.
     */
    private void loadRootAction(Intent aIntent) {
        loadActionFromBundle(aIntent.getExtras());
        if (currentAction() == null) {
            try {
                Action rootAction = BootstrapTask.loadRootAction(activity);
                viewModel.setAction(rootAction);
            } catch (JSONException e) {
                Log.e(TAG, "Couldn't get root action from JSON", e);
            } catch (IOException e) {
                Log.e(TAG, "Couldn't get root action", e);
            }
        }
    }

    /**
     * Lookup order within the extras: a parcelled "fullAction", then a handover name taken from
     * FragmentRegistry, then an action built from the "action", "parameter" and "content" strings.
     * A null bundle changes nothing.
     */
    private void loadActionFromBundle(Bundle aExtras) {
        if (aExtras != null) {
            Action action = aExtras.getParcelable("fullAction");

            if (action == null) {
                String nameActionInHolder = aExtras.getString("handoverAction");
                action = FragmentRegistry.take(nameActionInHolder);
                // A handover name whose action is no longer in the registry restarts the app
                // instead of trying the remaining sources.
                if (nameActionInHolder != null && action == null) {
                    RestartActionHandler.restartApp(activity);
                    return;
                }
                if (action == null) {
                    String actionName = aExtras.getString("action");
                    if (!TextUtils.isEmpty(actionName)) {
                        Action.ActionBuilder actionBuilder = new Action.ActionBuilder();
                        actionBuilder.setAction(actionName);
                        actionBuilder.setParameter(aExtras.getString("parameter"));
                        actionBuilder.setContent(aExtras.getString("content"));
                        action = actionBuilder.build(activity);
                    }

                    // When no source yields an action, the ViewModel is left untouched.
                    if (action == null) {
                        return;
                    }
                }
            }
            viewModel.setAction(action);
        }
    }

    /**
     * Reads the root, splash and shake flags from the current action's extras.
     */
    private void readPageFlags() {
        Action action = currentAction();
        if (action == null) return;

        Bundle lExtras = action.getExtras();
        if (lExtras != null) {
            isRoot = lExtras.getBoolean("isRoot", false);
            splash = lExtras.getString("splash");
            shakeAction = lExtras.getBoolean("isShakeAction", false);
        }
    }

    /**
     * Replaces the current action, keeping its extras, and stores it in the activity intent.
     *
     * @param aAction the action to replace current action
     */
    public void updateAction(Action aAction) {
        Action currentAction = currentAction();
        Action.ActionBuilder actionBuilder = new Action.ActionBuilder();
        actionBuilder.copyFrom(aAction);
        // The new action inherits the current action's extras, so flags such as isRoot carry over;
        // a current action must already exist.
        actionBuilder.setExtras(currentAction.getExtras());
        Action action = actionBuilder.build(activity);
        Intent intent = activity.getIntent();

        // A large action is not parcelled into the intent; only the "UPDATED_LARGE_ACTION"
        // handover marker is stored. Removing "fullAction" matters because loadActionFromBundle
        // checks that key before the handover key.
        if (action.isLarge()) {
            intent.removeExtra("fullAction");
            intent.putExtra("handoverAction", "UPDATED_LARGE_ACTION");
        } else {
            // Update intent to the new value
            intent.removeExtra("handoverAction");
            intent.putExtra("fullAction", action);
        }

        // Storing the edited intent makes later getIntent calls, and loadActionFromBundle on
        // recreation, see the new extras.
        activity.setIntent(intent);

        viewModel.setAction(action);
        // The page JSON depends on the action, so it is reloaded right after the action changes.
        reloadPageJson();
    }

    public void updateNavigationTitle() {
        ThemeManager theme = ThemeManager2.getTheme(activity.getApplicationContext());

        // Reads the field directly, so no page JSON is loaded here. titleColor is null when
        // nothing is loaded and "" when the key is missing.
        JSONObject lPageJson = pageJson;
        String titleColor = lPageJson != null ? lPageJson.optString("navigationtitlecolor") : null;
        // Root pages and a missing action show an empty title.
        String title = isRoot() || currentAction() == null
                ? "" : currentAction().getTitle();
        UiHelper.setActionBarTitle(activity, theme, title, titleColor);
    }

    public void registerActivity() {
        Application application = activity.getApplication();
        // The activity is tracked only when the Application is a DynappApplication; otherwise
        // nothing happens.
        if (application instanceof DynappApplication) {
            ((DynappApplication) application).addActivity(activity);
        }
    }

    public void applyOrientation() {
        JSONObject page = pageJson;
        // Reads the field directly, so an unloaded page leaves the orientation unchanged, as does
        // a page without the key.
        if (page == null) return;

        if (page.has("orientation")) {
            // The value is resolved through BindingResolver before comparison. "landscape" selects
            // sensor landscape, "portrait" locks portrait, and any other result, including empty,
            // clears the request.
            String orientation = BindingResolver.resolveTextFromString(activity,
                    pageJson.optString("orientation"), null);
            if ("landscape".equals(orientation)) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else if ("portrait".equals(orientation)) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    @Override
    public void onLocaleChanged(String groupId) {
        // Without a listener, changes are only logged; group ids not owned by this controller fall
        // through all branches and are ignored.
        if (listener == null) {
            Log.d(TAG, "Ignoring group change as no listener is set");
            return;
        }
        if (fragmentGroupId.equals(groupId)) {
            // Only the fragment group reloads page JSON before notifying, because pageJson is read
            // through that group's ResourceLoader.
            reloadPageJson();
            listener.onFragmentChanged();
        } else if (detailGroupId.equals(groupId)) {
            listener.onDetailChanged();
        } else if (drawerGroupId.equals(groupId)) {
            listener.onDrawerChanged();
        }
    }

    public Action currentAction() {
        return viewModel.getAction();
    }

    public JSONObject getPageJson() {
        // A null result from getConfigObject leaves the field null, so every later call tries to
        // load again.
        if (pageJson == null) {
            reloadPageJson();
        }
        return pageJson;
    }

    public String getDetailTag() {
        return detailTag;
    }

    public String getDrawerTag() {
        return drawerTag;
    }

    public String getFragmentTag() {
        return fragmentTag;
    }

    public String getParentView() {
        // Returns null when no page JSON is loaded or it has no "parentview" key.
        return getPageJson() == null ? null : getPageJson().optString("parentview", null);
    }

    public String getDetailGroupId() {
        return detailGroupId;
    }

    public String getSplash() {
        return splash;
    }

    public boolean hasRestarted() {
        return hasRestarted;
    }

    public boolean isRoot() {
        return isRoot;
    }

    public boolean isShakeAction() {
        return shakeAction;
    }

    public void registerConnectivityReceiver() {
        // The receiver object is reused across calls, but each call registers it again for the
        // connectivity broadcast.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
        }
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        activity.registerReceiver(connectivityReceiver, filter);
    }

    /**
     * Counterpart to the recordSyncFile and recordSyncEntry calls in init, removing all three
     * groups from ResourceLoader.
     */
    public void removeGroups() {
        ResourceLoader.removeSyncEntry(activity, fragmentGroupId);
        ResourceLoader.removeSyncEntry(activity, detailGroupId);
        ResourceLoader.removeSyncEntry(activity, drawerGroupId);
    }

    public void reloadPageJson() {
        // The loader is bound to fragmentGroupId, which ties this page's config files to the
        // fragment group; a current action is required.
        ResourceLoader resourceLoader = new ResourceLoader(activity, fragmentGroupId);
        pageJson = currentAction().getConfigObject(resourceLoader);
    }

    public void unregisterActivity() {
        Application application = activity.getApplication();
        if (application instanceof DynappApplication) {
            ((DynappApplication) application).removeActivity(activity);
        }
    }

    public void saveState(Bundle aOutState) {
        // Writes true unconditionally, so the next instance built from this bundle reports a
        // restart; the tags are saved for restoreOrGenerateTag to reuse.
        aOutState.putBoolean("hasRestarted", true);
        aOutState.putString("fragmentTag", fragmentTag);
        aOutState.putString("detailTag", detailTag);
        aOutState.putString("drawerTag", drawerTag);
    }

    public void unregisterConnectivityReceiver() {
        // Skips unregistering when no receiver was ever created.
        if (connectivityReceiver != null) {
            activity.unregisterReceiver(connectivityReceiver);
        }
    }
}
