/*
 * Opens a web address in a viewer app. The action's content is used when it is a well-formed web
 * URL and the parameter otherwise; e.g. content "hello" fails the pattern, so the parameter is
 * used. The handler claims its action names only when the device can open websites.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.IntentSupport;
import se.lanteno.dynapp.util.CollectionUtils;
import se.lanteno.dynapp.util.IntentUtils;

public class OpenUrlActionHandler extends BaseActionHandler {
    private static final Set<String> supportedActions = CollectionUtils.setOf("openurl", "web");

    @Override
    protected boolean handleAction(Context context, Action action) {
        String url = action.getContent();
        if (url == null || !Patterns.WEB_URL.matcher(url).matches()) {
            url = action.getParameter();
        }
        // An empty value means neither field gave an address, so the action is not handled.
        if (!TextUtils.isEmpty(url)) {
            IntentUtils.startIntent(context, Intent.ACTION_VIEW, Uri.parse(url));
            return true;
        }
        return false;
    }

    @Override
    public Set<String> getActionNames() {
        return supportedActions;
    }

    @Override
    public boolean canHandle(Context ctx, String actionName) {
        return supportedActions.contains(actionName) && IntentSupport.canOpenWebsite(ctx);
    }
}
