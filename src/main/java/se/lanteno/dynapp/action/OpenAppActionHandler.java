/*
 * Opens another app for "openapp". It launches the configured package if a launch intent exists;
 * otherwise it starts a VIEW intent on the configured "scheme" URI, which is either a plain string
 * or a JSON binding source resolved against content. If anything in starting fails, it builds and
 * runs the config's "failaction" and returns that action's result. A missing config, or a failure
 * with no failaction, gives false.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.CollectionUtils;

public class OpenAppActionHandler extends BaseActionHandler {

	private static final String logTag = "OpenAppActionHandler";
	private static final Set<String> actionNames = CollectionUtils.setOf("openapp");

	@Override
	protected boolean handleAction(Context context, Action action) {
		JSONObject config = action.getConfigObject(new ResourceLoader(context));
		if (config == null) {
			Log.e(logTag, "Could not resolve configuration for action " + action.getAction());
			return false;
		}
        // Here resolved content takes priority over selection content, and resolveContent is
        // called a second time when it is non-null.
        ContentNode content = action.resolveContent(context) != null ? action.resolveContent(context) : action.getSelectionContent();
        String packageName = config.optString("package");
		// getLaunchIntentForPackage returns null when the package is not installed or has no
		// launcher activity, which selects the scheme path.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		try {
            if (intent == null) {
                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                // config.get throws JSONException when "scheme" is absent, and the catch below
                // handles that like any other launch failure.
                Object scheme = config.get("scheme");
                if (scheme instanceof JSONObject) {
                    openIntent.setData(Uri.parse(BindingResolver.resolveTextFromSource(context, (JSONObject) scheme, content)));
                } else {
                    openIntent.setData(Uri.parse((String) scheme));
                }
                // NEW_TASK lets the activity start even when the context is not an activity.
                openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(openIntent);
            } else {
                context.startActivity(intent);
            }
            return true;
		} catch (Exception e) {
            // Any failure here, such as a missing or non-string scheme or no activity for the URI,
            // falls through to the optional failaction.
            JSONObject nextAction;
            try {
                nextAction = config.getJSONObject("failaction");
            } catch (JSONException x) {
                Log.d(logTag, "Could not resolve failaction " + x);
                return false;
            }
            Action.ActionBuilder builder = new Action.ActionBuilder();
            // The failaction is built with the same content, so its bindings resolve against the
            // data this action used.
            builder.applyLegacyJson(context, nextAction, content);
            return builder.execute(context);
		}
	}

	@Override
	public Set<String> getActionNames() {
		return actionNames;
	}
}
