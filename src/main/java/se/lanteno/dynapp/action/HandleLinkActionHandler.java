/*
 * Passes the action parameter as a link to the shared LinkHandler and always reports the action as
 * handled.
 */
package se.lanteno.dynapp.action;

import android.content.Context;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.binder.LinkHandler;
import se.lanteno.dynapp.util.CollectionUtils;

public class HandleLinkActionHandler extends BaseActionHandler {

    private static final Set<String> actionNames = CollectionUtils.setOf("handle-link");

    @Override
    protected boolean handleAction(Context context, Action action) {
        // The parameter is forwarded as is, with no empty or null check at this level.
        LinkHandler.getInstance(context).handleLink(context, action.getParameter());
        return true;
    }

    @Override
    public Set<String> getActionNames() {
        return actionNames;
    }
}
