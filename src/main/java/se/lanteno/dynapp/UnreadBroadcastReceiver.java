package se.lanteno.dynapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;

/**
 * Tells a screen when the unread state behind its badges changes. The screen names the ids it
 * shows (addUnread, collectBadges); changes of ReadCountManager for other ids are not passed on.
 */
public abstract class UnreadBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = UnreadBroadcastReceiver.class.getSimpleName();

    /** Ids whose unread counts are shown. */
    private final Set<String> guids = new HashSet<>();
    /** Keys of items whose read state is shown. */
    private final Set<String> items = new HashSet<>();
    private boolean registered = false;

    /**
     * The unread counts of these shown ids changed.
     */
    public abstract void onUnreadCountsChanged(Set<String> guids);

    /**
     * The read state of this shown item changed.
     */
    public abstract void onItemStateChanged(String key);

    /**
     * The read state of these shown items changed.
     */
    public abstract void onItemsStateChanged(Set<String> keys);

    public void register(Context context) {
        if (!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ReadCountManager.ACTION_COUNTS_CHANGED);
            filter.addAction(ReadCountManager.ACTION_ITEM_CHANGED);
            filter.addAction(ReadCountManager.ACTION_ITEMS_CHANGED);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
            registered = true;
        }
    }

    public void unregister(Context context) {
        if (registered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            registered = false;
        }
    }

    /**
     * Forgets the shown ids and items.
     */
    public void clearCounts() {
        guids.clear();
        items.clear();
    }

    public void addUnread(String guid) {
        if (guid != null) {
            guids.add(guid);
        }
    }

    /**
     * Adds the ids shown by the "itembadge" of the config for each item of the content.
     */
    public void collectBadges(Context context, JSONObject config, ContentArray content) {
        JSONObject badge = config != null ? config.optJSONObject("itembadge") : null;
        if (badge == null || content == null) {
            return;
        }
        for (int i = 0; i < content.size(); i++) {
            ContentNode item = content.get(i);
            BadgeType type = BadgeType.fromString(BindingResolver.resolveTextFromString(context, badge.optString("type"), item));
            String value = BindingResolver.resolveTextFromString(context, badge.optString("value"), item);
            if (value == null) {
                continue;
            }
            switch (type) {
                case UNREAD_COUNT:
                    guids.add(value);
                    break;
                case ITEM:
                    items.add(value);
                    break;
                case GROUP_UNREAD_COUNT:
                    try {
                        JSONArray group = new JSONArray(value);
                        for (int j = 0; j < group.length(); j++) {
                            guids.add(group.getString(j));
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "Invalid group count configuration", e);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Set<String> keys;
        if (ReadCountManager.ACTION_ITEM_CHANGED.equals(intent.getAction())) {
            keys = Collections.singleton(intent.getStringExtra(ReadCountManager.EXTRA_KEYS));
        } else {
            List<String> list = intent.getStringArrayListExtra(ReadCountManager.EXTRA_KEYS);
            keys = list != null ? new HashSet<>(list) : Collections.<String>emptySet();
        }

        Set<String> changedGuids = new HashSet<>(keys);
        changedGuids.retainAll(guids);
        Set<String> changedItems = new HashSet<>(keys);
        changedItems.retainAll(items);

        if (!changedItems.isEmpty()) {
            if (ReadCountManager.ACTION_ITEM_CHANGED.equals(intent.getAction())) {
                onItemStateChanged(changedItems.iterator().next());
            } else {
                onItemsStateChanged(changedItems);
            }
        }
        if (!changedGuids.isEmpty()) {
            onUnreadCountsChanged(changedGuids);
        }
    }
}
