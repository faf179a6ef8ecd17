/*
 * Starts a refresh of data items and reports the outcome on the activity. The constructor parses
 * its parameter into one named item, a set of items, or "all". refresh then picks a full sync or
 * an item sync while holding a progress dialog under this instance's session id. onResult releases
 * that dialog and reacts to the status.
 */
package se.lanteno.dynapp;

import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.dialogs.ProgressDialogManager;
import se.lanteno.dynapp.sync.SyncResultReceiver;
import se.lanteno.dynapp.util.JsonUtils;
import timber.log.Timber;

/**
 * Triggers a refresh of one or more specific data items.
 */
public class RefreshAction implements ResultListener{

    /**
     * Random per instance, so each refresh acquires and releases its own progress dialog entry.
     */
    private final String sessionId;
    private final FragmentActivity activity;
    private String dataItem;
    private Set<String> items;
    
    public RefreshAction(FragmentActivity activity, String param){
        this.activity = activity;
        this.sessionId = UUID.randomUUID().toString();
        // An object like {"data-item":"news"} gives dataItem "news", and an array like ["a","b"]
        // gives items a and b. Any other non-empty text, including an object without "data-item",
        // falls through both parses and becomes dataItem below. An empty or null parameter means
        // "all".
        if(!TextUtils.isEmpty(param)){
            try{
                JSONObject obj = new JSONObject(param);
                dataItem = obj.getString("data-item");
            }catch(JSONException e){
                try{
                    JSONArray array = new JSONArray(param);
                    items = JsonUtils.toStringSet(array);
                }catch(JSONException ex){
                    Timber.d("Could not resolve items to refresh from parameter: %s", param);
                }
            }
        }else{
            dataItem = "all";
        }
        
        // Also reached after the array case, but refresh checks items first, so dataItem then goes
        // unused.
        if(dataItem == null){
            dataItem = param;
        }
    }

    @Override
    public void onResult(int status, String error){
        dismissLoading();

        // Status 1 is logged as refreshed and 0 as manifest up to date; every other status shows a
        // failure toast. The error text is not used.
        switch(status){
            default:
                Timber.d("Refresh failed");
                Toast.makeText(activity, "Failed to refresh", Toast.LENGTH_LONG).show();
                break;
            case 1:
                Timber.d("Refresh completed.");
                break;
            case 0:
                Timber.d("Manifest up to date.");
        }
    }
    
    protected void dismissLoading(){                        
        ProgressDialogManager.getInstance().release(activity, sessionId);
    }

    /**
     * Refresh a data model. Will show loading and post result on UI when completed.
     */
    public void refresh(){
        // items wins over dataItem; "all" requests a full sync through SyncScheduler, any other
        // value syncs just that item. The dialog is acquired before each request starts, so the
        // release in onResult always comes after it.
        if(items != null){
            this.showLoading();
            activity.startService(SyncResultReceiver.createItemsIntent(activity, items, this));
        }else{
            if("all".equals(dataItem)){                
                this.showLoading();
                SyncScheduler.requestSync(activity, this);
            }else{            
                this.showLoading();
                activity.startService(SyncResultReceiver.createItemIntent(activity, dataItem, this));
            }
        }
    }
    
    protected void showLoading(){
        ProgressDialogManager.getInstance().acquire(activity, sessionId, "Loading...");    
    }
    
    
}
