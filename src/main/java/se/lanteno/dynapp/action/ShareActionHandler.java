/*
 * Opens the system share chooser for text described by a JSON parameter with type, content and
 * optional title fields.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.util.CollectionUtils;

public class ShareActionHandler extends BaseActionHandler {

    private static final String TAG = ShareActionHandler.class.getSimpleName();

    private static final Set<String> ACTION_NAMES = CollectionUtils.setOf(
            "share"
    );

    @Override
    protected boolean handleAction(Context context, Action action) {
        try {
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);

            final JSONObject content = action.getParameterJson();
            // Type defaults to text when absent; any other type leaves the switch, and the action
            // returns false without starting anything.
            final String type = content.optString("type", "text");
            switch (type) {
                case "text":
                    // The content field is required; without it getString throws, and the
                    // JSONException branch fails the action.
                    final String text = content.getString("content");
                    String subject = content.optString("title", null);
                    // The chooser heading is the title when one is given, otherwise the shared
                    // text; for example {"content":"Hi"} shows "Hi" as the heading and sends no
                    // subject.
                    String title = text;
                    if (subject != null) {
                        title = subject;
                    }
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    if (subject != null) {
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    }

                    final Intent chooser = Intent.createChooser(intent, title);
                    context.startActivity(chooser);
                    return true;
                default:
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to read share data", e);
        }
        return false;
    }

    @Override
    public Set<String> getActionNames() {
        return ACTION_NAMES;
    }

}
