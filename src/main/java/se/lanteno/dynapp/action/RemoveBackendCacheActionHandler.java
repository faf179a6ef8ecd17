/*
 * Deletes the cached response of a backend request. The cache file name is rebuilt by hashing the
 * configured path together with the request payload. The payload is either the raw content
 * (re-serialized when it parses as a JSON object) or the content's fields resolved through the
 * configured bindings.
 */
package se.lanteno.dynapp.action;

import android.content.Context;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.backend.BackendPayloads;
import se.lanteno.dynapp.backend.CacheStoreProvider;
import se.lanteno.dynapp.util.CollectionUtils;
import se.lanteno.dynapp.util.JsonUtils;
import timber.log.Timber;

public class RemoveBackendCacheActionHandler extends BaseActionHandler {
    private static final Set<String> supportedActions = CollectionUtils.setOf("remove-backend-cache");

    /**
     * With "sendall" the content is sent whole: a parsable JSON object is re-serialized, otherwise
     * the raw string is used. Without it, only the fields picked by the "bindings" array are kept,
     * starting from an empty object when content is null. A JSON error here yields an empty
     * payload.
     */
    private String resolveContent(Context context, JSONObject config, String content) {

        String payload = "";
        if (config.optBoolean("sendall", false)) {
            try {
                JSONObject object = JsonUtils.parseJSONObject(content);
                payload = (object != null ?  object.toString() : "");
            } catch (JSONException e) {
                Timber.i("Content is not a valid JSONObject, sending content as is.");
            }
            if (payload.isEmpty()) {
                payload = content;
            }
        } else {
            try {
                JSONObject object = BindingRegistry.resolveFields(context, content != null ? new JSONObject(content) : new JSONObject(), config.optJSONArray("bindings"));
                payload = object != null ? object.toString() : "";
            } catch (JSONException e) {
                Timber.e(e, "Content is not a valid JSONObject");
            }
        }
        return payload;
    }

    @Override
    protected boolean handleAction(Context context, Action action) {
        JSONObject config = action.getConfigObject(new ResourceLoader(context));
        if (config == null) {
            Timber.e("Could not read configuration from action: " + action.toString());
            return false;
        }
        try {
            String url = config.getString("path");
            // The raw content comes from the shared payload resolver; the local resolveContent
            // then shapes it the way the request body was shaped.
            String content = BackendPayloads.resolveContent(context, action);
            // The name is the String hash of path plus payload, so removal finds only an entry
            // keyed from the same two strings; e.g. path "a" with an empty payload gives
            // "97.cachefile". A negative hash adds a minus sign to the name.
            String cacheFileName = String.valueOf((url + resolveContent(context, config, content)).hashCode()) + ".cachefile";
            CacheStoreProvider.getStore(context).remove(context, cacheFileName);
            return true;
        } catch (JSONException e) {
            Timber.e(e, "Invalid configuration: " + action.getParameter());
        }
        return false;
    }

    @Override
    public Set<String> getActionNames() {
        return supportedActions;
    }
}
