/*
 * Runs the startup sequence for a launch activity. In the background it deploys bundled assets,
 * refreshes localization and restarts sync. On the UI thread it then builds the root action from
 * root.json and passes it to the action handler. Background failures are only logged, so sync is
 * still scheduled. A failure while loading or handing over the root action opens the force sync
 * screen instead. The activity is finished in both cases.
 */
package se.lanteno.dynapp;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.statistics.StatisticsTracker;
import se.lanteno.dynapp.util.ViewUtils;

public class BootstrapTask extends AsyncTask<Void, Void, Void>{

    private static final String TAG = BootstrapTask.class.getSimpleName();

    private Activity activity;

    public BootstrapTask(Activity activity){
        this.activity = activity;
    }

    /**
     * Reads root.json through readVerifiedString, marks the extras as root and carries over any
     * splash value. On tablets a "tablet" object, when present, replaces the whole root
     * definition, but the splash is still taken from the top-level JSON read before that swap.
     */
    public static Action loadRootAction(Activity activity) throws IOException, JSONException {
        ResourceLoader reader = new ResourceLoader(activity);
        JSONObject rootJson = new JSONObject(reader.readVerifiedString("root.json"));
        Bundle extras = new Bundle();
        extras.putBoolean("isRoot", true);
        if(rootJson.has("splash")){
            extras.putString("splash", rootJson.optString("splash"));
        }

        if(ViewUtils.isTablet(activity)){
            JSONObject tabletRoot;
            if(rootJson.has("tablet")){
                // optJSONObject returns null when "tablet" is not an object, so such a value falls
                // back to the top-level root.
                tabletRoot = rootJson.optJSONObject("tablet");
                Log.d(TAG, "Using tablet action: " + tabletRoot);
            }else{
                tabletRoot = null;
            }
            if(tabletRoot != null){
               rootJson = tabletRoot; 
            }
            
        }

        Action.ActionBuilder builder = new Action.ActionBuilder();
        builder.applyLegacyJson(activity, rootJson, null);
        builder.setExtras(extras);
      
        Action root = builder.build(activity);

        // root must be either fullscreen or master
        if(root.getAffinity() != ScreenMode.FULLSCREEN && root.getAffinity() != ScreenMode.MASTER){
            Action.ActionBuilder forcebuilder = new Action.ActionBuilder();
            forcebuilder.copyFrom(root);
            forcebuilder.setAffinity(ScreenMode.MASTER);
            root = forcebuilder.build(activity);                            
        }
            
        return root;
    }

    private void launchForceSync(){

        Intent intent = new Intent(activity, ForceSyncActivity.class);
        activity.startActivity(intent);
    }


    @Override
    protected Void doInBackground(Void... params) {
        try{
            AssetBootstrap.bootstrap(activity);
            LocalizationManager.getInstance().refresh();   
        }catch(Exception e){
            Log.e(TAG, "Bootstrap fail.", e);
        }
        
        // Runs even when the bootstrap above failed; any pending sync is cancelled before a new
        // one is requested.
        SyncScheduler.cancelSync(activity);
        SyncScheduler.requestSync(activity);

        return null;
    }

    @Override
    protected void onPostExecute(Void param) {

        try{
            Action action = loadRootAction(activity);
            ActionHandlerProvider2.getHandler(activity).isActionVisible(activity, action);
            se.lanteno.dynapp.backend.PreloadManager.getInstance(activity).preloadFromRoot();

            StatisticsTracker.INSTANCE.reportAction("app-start", "", "");
        } catch (Exception e) {
            Log.w(TAG, "Failed to launch root action.", e);
            launchForceSync();
        }
        
        // Finishes even after opening the force sync screen, so this activity never stays on the
        // back stack.
        activity.finish();
        
    }

}
