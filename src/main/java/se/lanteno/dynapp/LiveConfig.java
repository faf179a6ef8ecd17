/*
 * Loads a named JSON resource on a background thread and publishes the parsed object through
 * LiveData. The constructor records this instance with ResourceLoader under a random uuid and
 * starts the first load. onLocaleChanged reloads the resource only when it receives that uuid, and
 * unregister drops the recorded entry. IO or JSON failures are logged and leave the last published
 * value in place.
 */
package se.lanteno.dynapp;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class LiveConfig implements LocaleListener {

    /**
     * Shared by all instances, so loads run one at a time in the order they were submitted.
     */
    private static Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private final Context context;
    private final String resourceName;
    private final String uuid = UUID.randomUUID().toString();
    private final MutableLiveData<JSONObject> liveData = new MutableLiveData<>();

    public LiveConfig(Context context, String resourceName) {
        // Keeps the application context, so the background task does not hold on to a passed
        // activity.
        this.context = context.getApplicationContext();
        this.resourceName = resourceName;
        ResourceLoader.recordSyncFile(context, this, uuid);
        ResourceLoader.recordSyncEntry(context, uuid, resourceName);
        loadResource();
    }

    private void loadResource() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ResourceLoader loader = new ResourceLoader(context);
                    String contents = loader.readVerifiedString(resourceName);
                    // postValue is used because this runs off the main thread; observers receive
                    // the value on the main thread.
                    liveData.postValue(new JSONObject(contents));
                } catch (IOException e) {
                    Timber.e(e, "Could not get hold of resource");
                } catch (JSONException e) {
                    Timber.e(e, "Could not get valid JSON configuration");
                }
            }
        });
    }

    @Override
    public void onLocaleChanged(String s) {
        // Calls carrying another instance's uuid are ignored.
        if (uuid.equals(s)) {
            loadResource();
        }
    }

    /**
     * Removes the sync entry that the constructor recorded for this instance's uuid.
     */
    public void unregister() {
        ResourceLoader.removeSyncEntry(context, uuid);
    }

    public LiveData<JSONObject> getLiveData() {
        return liveData;
    }
}
