/*
 * Records one local content change in ModificationStore from a JSON parameter that names the
 * content, a unique id, a property key and its value.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.util.Log;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.content.modifications.ModificationStore;
import se.lanteno.dynapp.util.CollectionUtils;

public class UpdateLocalContentActionHandler extends BaseActionHandler {

    private static final String TAG = UpdateLocalContentActionHandler.class.getSimpleName();

    private static final Set<String> ACTION_NAMES = CollectionUtils.setOf(
            "update-local-content"
    );

    @Override
    protected boolean handleAction(Context context, Action action) {
        try {
            final JSONObject params = action.getParameterJson();
            // A null parameter fails the action without touching the store.
            if (params == null) {
                return false;
            }

            // Every field is optional. A missing one reaches setValue as null.
            final String contentName = params.optString("content", null);
            final String uniqueKey = params.optString("uid", null);
            final String propertyKey = params.optString("key", null);
            // For example {"content":"news","key":"read","value":"true"} becomes setValue("news",
            // null, "read", "true").
            final String propertyValue = params.optString("value", null);

            final ModificationStore modificationStore = ModificationStore.getInstance();
            modificationStore.setValue(contentName, uniqueKey, propertyKey, propertyValue);
            // Success is reported once setValue returns, whatever the store made of the
            // values.
            return true;
        } catch (JSONException e) {
            // A JSONException here is logged with its stack trace and fails the action.
            Log.e(TAG, "Failed to update local content", e);
            return false;
        }
    }

    @Override
    public Set<String> getActionNames() {
        return ACTION_NAMES;
    }
}
