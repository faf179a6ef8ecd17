package se.lanteno.dynapp;

import android.app.Application;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import se.lanteno.dynapp.content.modifications.ModificationStore;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.statistics.StatisticsTracker;

/**
 * The app's Application. Initialises the process-wide singletons the app reads from its first
 * activity on, keeps the application event bus and tracks the running Dynapp activities.
 */
public class DynappApplication extends Application {

    /**
     * In the order they were created; the last one is the current activity.
     */
    private final List<FragmentActivity> activities = new ArrayList<>();
    private EventBus2 eventBusManager;

    @Override
    public void onCreate() {
        super.onCreate();
        LocalizationManager.init(this);
        ModificationStore.initialize(this);
        StatisticsTracker.INSTANCE.init(this);
        eventBusManager = new EventBus2(this);
        eventBusManager.loadConfig();
    }

    public EventBus2 getEventBusManager() {
        return eventBusManager;
    }

    /**
     * The most recently added activity that has not been removed, or null.
     */
    public synchronized FragmentActivity getCurrentActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public synchronized void addActivity(FragmentActivity activity) {
        activities.remove(activity);
        activities.add(activity);
    }

    public synchronized void removeActivity(FragmentActivity activity) {
        activities.remove(activity);
    }
}
