/*
 * Sends a backend request for "backend-request" actions. The payload comes from BackendPayloads.
 * The request config comes from the action's config object or, failing that, from its parameter
 * read as a URI. The request goes through the shared BackendRegistry with the action's inherited
 * screen affinity. The only false result is when neither source yields a config.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.backend.BackendPayloads;
import se.lanteno.dynapp.backend.BackendRegistry;
import se.lanteno.dynapp.util.CollectionUtils;
import se.lanteno.dynapp.util.JsonUtils;

public class BackendRequestActionHandler extends BaseActionHandler implements ActionMarker {

    private static final String logTag = "BackendRequestActionHandler";
    private static final Set<String> actionNames = CollectionUtils.setOf("backend-request");

    @Override
    protected boolean handleAction(Context context, Action action) {
        String content = BackendPayloads.resolveContent(context, action);
        JSONObject config = action.getConfigObject(new ResourceLoader(context));
        if (config == null) {
            String parameter = action.getParameter();
            if (!TextUtils.isEmpty(parameter)) {
                // Only the method, path, requestid and sendall parts of the parameter URI are
                // named for uriToJSONObject to copy into the config.
                config = JsonUtils.uriToJSONObject(Uri.parse(parameter), "method", "path", "requestid", "sendall");
            }
        }
        if (config == null) {
            Log.e(logTag, "Could not load backend request configuration for action: " + action);
            return false;
        }
        // True means the request was handed to the registry, not that the backend answered or
        // succeeded.
        sendRequest(context, config, content, action.getInheritedAffinity());
        return true;
    }

    @Override
    public Set<String> getActionNames() {
        return actionNames;
    }

    /**
     * Being protected and non-final, this can be overridden to change where the request is sent.
     */
    protected void sendRequest(Context context, JSONObject config, String content, ScreenMode affinity) {
        BackendRegistry.getInstance(context).sendBackendRequest(context, config, content, affinity);
    }
}
