package se.lanteno.dynapp.action;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.local.InvalidQueryException;
import se.lanteno.dynapp.content.local.ContentQuery;
import se.lanteno.dynapp.content.local.LocalContentStore;
import se.lanteno.dynapp.content.local.QueryParser;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.Scope;
import se.lanteno.dynapp.extras.BackgroundExecutor;
import se.lanteno.dynapp.util.CollectionUtils;

/**
 * Deletes documents from the local content store on the background executor. It deletes either one
 * document per item in the action's content list, each named by its type and identifier, or by a
 * single query bound from the action parameter. Afterwards it may post a success or error status
 * event on the main thread. It then runs the completion action, if any, on the executor thread.
 * performAction returns true at once, before any deletion, so its result says nothing about the
 * outcome.
 */
public class DeleteObjectActionHandler extends AsyncCompleteAction {

	private static final String logTag = "DeleteObjectActionHandler";
	private static final Set<String> actionNames = CollectionUtils.setOf("delete-object");

	private void deleteItems(Context context, ContentArray items, Action action) {
		boolean success = true;
		for (int i = 0; i < items.size(); i++) {
			ContentNode data = items.get(i);
			String identifier = data.getString("identifier");
			String type = data.getString("type");
			if (identifier != null && type != null) {
				String queryValue = type + "?identifier=" + identifier;
				try {
					ContentQuery contentQuery = QueryParser.parse("local://" + queryValue);
					// The boolean from deleteDocuments is not used on this path, so success turns
					// false only when a query fails to parse.
					LocalContentStore.getInstance(context).deleteDocuments(contentQuery);
				} catch (InvalidQueryException e) {
					Log.e(logTag, "Could not resolve query from value: " + queryValue);
					success = false;
				}
			}
		}
		postStatus(context, action, success);
	}

	/**
	 * Posts only when the config has a "requestid". The topic is
	 * "event:delete-object/<requestid>/status" and the payload is "success" or "error", so a
	 * listener can match the request it issued.
	 */
	private void postStatus(final Context context, Action action, boolean success) {
		JSONObject config = action.getConfigObject(new ResourceLoader(context));
		if (config != null && config.has("requestid")) {
			final String statusTopic = "event:delete-object/" + config.optString("requestid") + "/status";
			final Event statusEvent = new Event(Scope.APPLICATION, statusTopic, success ? "success" : "error", false);
			// This runs on the executor thread, so the event is handed to the main looper before
			// being posted to the event bus.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					EventBus2.Companion.post(context, statusEvent);
				}
			});
		}
	}

	@Override
	protected boolean handleAction(final Context context, final Action action) {
		return performAction(context, action, null);
	}

	@Override
	public Set<String> getActionNames() {
		return actionNames;
	}

    @Override
    protected boolean performAction(final Context context, final Action action, final Action completeAction) {
        BackgroundExecutor.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // A content list takes priority over the query in the parameter.
                ContentArray items = action.getContentList();
                if (items != null) {
                    deleteItems(context, items, action);
                } else {
                    boolean success = false;
                    ContentNode content = action.getSelectionContent();
                    if (content == null) {
                        content = action.resolveContent(context);
                    }
                    String query = BindingResolver.resolveTextFromString(context, action.getParameter(), content);
                    try {
                        ContentQuery contentQuery = QueryParser.parse("local://" + query);
                        // On this path success is the store's own deletion result.
                        success = LocalContentStore.getInstance(context).deleteDocuments(contentQuery);
                    } catch (InvalidQueryException e) {
                        Log.e(logTag, "Could not resolve query from value: " + query);
                    }
                    postStatus(context, action, success);
                }
                // The completion action runs whatever the outcome. The status event was only
                // queued to the main thread, so this may run before listeners receive it.
                if (completeAction != null) {
                    completeAction.execute(context);
                }
            }
        });
        return true;
    }
}
