/*
 * Plays a video by handing the parameter to the vnd.youtube: scheme. When starting that view
 * throws ActivityNotFoundException, the user gets a localized toast and the parameter itself is
 * opened as a URI instead. The action is reported as handled either way.
 */
package se.lanteno.dynapp.action;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.StringIds;
import se.lanteno.dynapp.util.CollectionUtils;
import se.lanteno.dynapp.util.IntentUtils;

public class OpenYoutubeActionHandler extends BaseActionHandler {
    private static final Set<String> supportedActions = CollectionUtils.setOf("openyoutube");

    @Override
    protected boolean handleAction(Context context, Action action) {
        try {
            IntentUtils.startIntent(context, Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + action.getParameter()));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, LocalizationManager.getInstance().getString(StringIds.youtubeAppMissing), Toast.LENGTH_LONG).show();
            IntentUtils.startIntent(context, Intent.ACTION_VIEW, Uri.parse(action.getParameter()));
        }
        return true;
    }

    @Override
    public Set<String> getActionNames() {
        return supportedActions;
    }
}
