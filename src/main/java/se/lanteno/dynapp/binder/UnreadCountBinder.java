package se.lanteno.dynapp.binder;

import android.content.Context;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ReadCountManager;
import se.lanteno.dynapp.content.ContentNode;

/**
 * Gives the unread count of the id in the "value" binding, or the sum over a JSON array of ids,
 * as the badges count them.
 */
public class UnreadCountBinder implements SourceResolver {

    @Override
    public String type() {
        return "unreadcount";
    }

    @Override
    public Set<String> resolveKeys(BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        return resolver.collectKeysFromString(source.optString(name), node, "value");
    }

    @Override
    public Object resolve(Context context, BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        String ids = BindingResolver.resolveTextFromString(context, source.optString(name, null), node);
        if (ids == null) {
            return null;
        }
        ReadCountManager manager = ReadCountManager.getInstance(context);
        if (ids.startsWith("[")) {
            try {
                JSONArray guids = new JSONArray(ids);
                int unread = 0;
                for (int i = 0; i < guids.length(); i++) {
                    unread += manager.getUnreadCount(guids.getString(i));
                }
                return String.valueOf(unread);
            } catch (JSONException e) {
                // Not a list: counted as one id
            }
        }
        return String.valueOf(manager.getUnreadCount(ids));
    }
}
