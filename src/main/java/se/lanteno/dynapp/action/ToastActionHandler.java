/*
 * Shows a short toast whose text is the action parameter, resolved for bindings against the
 * action's content.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.Set;

import org.json.JSONException;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonNode;
import se.lanteno.dynapp.util.CollectionUtils;

public class ToastActionHandler extends BaseActionHandler {

    private static final Set<String> ACTION_NAMES = CollectionUtils.setOf(
            "toast"
    );

    @Override
    protected boolean handleAction(Context context, Action action) {
        ContentNode content = action.resolveContent(context);
        // Without resolved content, the parameter is tried as JSON so that it can serve as its own
        // binding data; a plain-text parameter fails to parse, and content stays null.
        if (content == null) {
            try {
                content = new JsonNode(action.getParameterJson());
            } catch (JSONException ignored) {
                // May just be a text block, no problem here.
            }
        }

        String text = BindingResolver.resolveTextFromString(context,
                action.getParameter(),
                content);
        // Empty or null resolved text shows nothing and reports failure.
        if (!TextUtils.isEmpty(text)) {
            Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Set<String> getActionNames() {
        return ACTION_NAMES;
    }
}
