/*
 * Saves local objects, built from an action's configuration and content, into the local content
 * store on a background executor. Each object's type, identifier and fields come from resolving
 * the configuration's "object" and "bindings" against a content node. With a content list, one
 * object is saved per item; otherwise one object is built from the combined content. A "requestid"
 * in the configuration triggers a status event on the main thread, and any complete action then
 * runs on the background thread.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;
import se.lanteno.dynapp.content.local.LocalBinding;
import se.lanteno.dynapp.content.local.LocalContent;
import se.lanteno.dynapp.content.local.LocalContentStore;
import se.lanteno.dynapp.sync.SyncException;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.Scope;
import se.lanteno.dynapp.extras.BackgroundExecutor;
import se.lanteno.dynapp.util.CollectionUtils;

public class SaveObjectActionHandler extends AsyncCompleteAction {

    private static final String logTag = SaveObjectActionHandler.class.getSimpleName();

    private static final Set<String> supportedActions = CollectionUtils.setOf("save-object");

    @Override
    protected boolean handleAction(Context context, Action action) {
        return performAction(context, action, null);
    }

    @Override
    public Set<String> getActionNames() {
        return supportedActions;
    }

    /**
     * Builds one object: "object" gives its type, and each binding resolves its "property" name
     * and a value from its "source". Any JSON error (including a missing "object" or "bindings")
     * ends in SyncException, and so does an empty bindings array, so every built object has at
     * least one binding.
     */
    private LocalContent buildObjectSpec(Context context, JSONObject configuration, ContentNode content) throws SyncException {
        try {
            LocalContent.Builder spec = LocalContent.newBuilder();
            spec.setType(BindingResolver.resolveTextFromString(context, configuration.getString("object"), content));
            JSONArray bindings = configuration.getJSONArray("bindings");

            if (bindings != null && bindings.length() > 0) {
                for (int i = 0; i < bindings.length(); i++) {
                    JSONObject binding = bindings.getJSONObject(i);
                    String property = BindingResolver.resolveTextFromString(context, binding.getString("property"), content);
                    // The "identifier" property sets the object's id instead of a field.
                    if ("identifier".equals(property)) {
                        spec.setUid(BindingResolver.resolveTextFromSource(context, binding.getJSONObject("source"), content));
                    } else {
                        JSONObject source = binding.getJSONObject("source");
                        // A binding with "type" becomes a typed child holding text; without it,
                        // the resolved value is stored directly under the property.
                        if (binding.has("type")) {
                            String value = BindingResolver.resolveTextFromSource(context, source, content);
                            spec.addChild(new LocalBinding(property, binding.getString("type"), value));
                        } else {
                            spec.putValue(property, BindingResolver.resolveValue(context, source, content));
                        }
                    }

                }
                return spec.build();
            }

        } catch (JSONException ex) {
            Log.e(logTag, "Failed to resolve object configuration from specification: " + configuration);
        }
        throw new SyncException("Could not parse object from configuration: " + configuration.toString());
    }

    @Override
    protected boolean performAction(final Context ctx, final Action action, final Action completeAction) {
        // The work runs off the calling thread and this method returns true at once, so the return
        // value never reflects whether saving worked; the status event and the complete action
        // report that instead.
        Executor executor = BackgroundExecutor.getInstance().getExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject configuration = action.getConfigObject(new ResourceLoader(ctx));
                ContentArray contents = action.resolveContentList(ctx);
                ContentNode content = action.getCombinedContent(ctx);
                // "itemcontentkey" names an array inside the combined content to use as the list
                // instead; e.g. key "items" saves one object per element of the content's "items".
                // When the key does not match, the list resolved from the action is kept.
                if (configuration.has("itemcontentkey")) {
                    String subKey = BindingResolver.resolveTextFromString(ctx, configuration.optString("itemcontentkey"), content);
                    try {
                        contents = content.getArray(subKey);
                    } catch (ContentNotFoundException ex) {
                        Log.e(logTag, "itemcontentkey " + subKey + " did not match any values in content.");
                    }
                }
                boolean success;

                if (contents != null) {
                    List<LocalContent> documents = new ArrayList<LocalContent>();
                    // Items whose spec fails are logged and skipped, and the rest are still saved
                    // together.
                    for (int i = 0; i < contents.size(); i++) {
                        ContentNode subContent = contents.get(i);
                        try {
                            documents.add(buildObjectSpec(ctx, configuration, subContent));
                        } catch (SyncException ex) {
                            Log.e(logTag, "Failed to create document specification from configuration: " + configuration + "\nWith content: " + content);
                        }
                    }
                    success = LocalContentStore.getInstance(ctx).saveAll(documents);
                } else {
                    try {
                        LocalContent document = buildObjectSpec(ctx, configuration, content);
                        success = LocalContentStore.getInstance(ctx).save(document);
                    } catch (SyncException ex) {
                        Log.e(logTag, "Failed to create document specification from action: " + action);
                        success = false;
                    }
                }

                if (configuration != null && configuration.has("requestid")) {
                    // e.g. requestid "r1" posts "success" or "error" to the event
                    // "event:save-object/r1/status".
                    final String id = "event:save-object/" + configuration.optString("requestid") + "/status";
                    final Event requestEvent = new Event(Scope.APPLICATION, id, success ? "success" : "error", false);
                    // The event is handed to the main looper, so it is posted from the main
                    // thread.
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            EventBus2.Companion.post(ctx, requestEvent);
                        }
                    });
                }

                // Runs on the background thread, possibly before the main thread has delivered the
                // status event.
                if (completeAction != null) {
                    completeAction.execute(ctx);
                }
            }
        });
       return true;
    }
}
