/*
 * Runs a list of actions one after another as a single action. The list is the parameter itself
 * when it is a JSON array; otherwise the parameter names a data item that ResourceLoader reads and
 * that must parse as an array. Each entry is built into its own Action against the parent's
 * content, and it takes on the parent's selection, title and extras.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.FallbackNode;
import se.lanteno.dynapp.util.CollectionUtils;

public class SequenceActionHandler extends BaseActionHandler implements ActionMarker {

    private static final String TAG = SequenceActionHandler.class.getSimpleName();

    private static final Set<String> ACTION_NAMES = CollectionUtils.setOf(
       "sequence"
    );

    @Override
    protected boolean handleAction(Context context, Action action) {
        JSONArray sequence;
        try {
            sequence = action.getParameterArray();
        } catch (JSONException e) {
            try {
                final ResourceLoader loader = new ResourceLoader(context);
                // Reached when the parameter is not itself a JSON array; the parameter's text is
                // then used as the name of the data item to read.
                sequence = new JSONArray(loader.readVerifiedString(action.getParameter()));
            } catch (JSONException e2) {
                Log.e(TAG, "Could not resolve action parameter: " + action.getParameter());
                sequence = null;
            } catch (IOException e2) {
                Log.e(TAG, "Could not read data item: " + action.getParameter());
                sequence = null;
            }
        }
        if (sequence == null) {
            return false;
        }

        ContentNode listContent = action.resolveContent(context);
        ContentNode parentSelection = action.getSelectionContent();
        // Built once and shared by every step, so each step binds against both the parent's
        // selection content and its resolved content.
        FallbackNode content = new FallbackNode(parentSelection, listContent);

        for (int i = 0; i < sequence.length(); i++) {
            JSONObject jsonAction;
            try {
                jsonAction = sequence.getJSONObject(i);
            } catch (JSONException e) {
                Log.e(TAG, "Could not resolve action for step " + i + " in sequence: " + sequence);
                // A step that is not a JSON object stops the sequence here, but the steps before
                // it have already run.
                return false;
            }
            Action.ActionBuilder actionBuilder = new Action.ActionBuilder();
            actionBuilder.applyJson(context, jsonAction, content, false);
            actionBuilder.setSelection(action.getSelection());
            actionBuilder.setTitle(action.getTitle());
            actionBuilder.setExtras(action.getExtras());

            // A step without its own content key keeps the parent's content.
            if (!jsonAction.has("content")) {
                actionBuilder.setContent(action.getContent());
            }

            Action subAction = actionBuilder.build(context);
            // A failing step is only logged; later steps still run, and the sequence still returns
            // true.
            if (!subAction.execute(context)) {
                Log.w(TAG, "Action in sequence not working: " + subAction);
            }
        }
        return true;
    }

    @Override
    public Set<String> getActionNames() {
        return ACTION_NAMES;
    }
}
