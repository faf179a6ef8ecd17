/*
 * Fetches list data ahead of navigation. preloadFromRoot reads the preload list named by
 * root.json, loads each entry's list config and starts a PageTask with that entry's depth. preload
 * takes fetched list content, builds a detail action for each item from the list config's
 * detail-prefixed keys, and starts a PageTask for each backend-request item. Each of those tasks
 * gets one less depth, so the chain ends once preload is called with depth zero or below. One
 * instance holding the application context is shared by all callers.
 */
package se.lanteno.dynapp.backend;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.JsonNode;
import se.lanteno.dynapp.executor.TaskExecutor;
import se.lanteno.dynapp.util.JsonUtils;
import se.lanteno.dynapp.view.auth.RequestSettings;

public class PreloadManager {

    private static final String TAG = "n";
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static PreloadManager instance;

    private Context context;

    protected PreloadManager(Context context) {
        this.context = context;
    }

    public static PreloadManager getInstance(Context context) {
        // Later calls return the existing instance whatever context they pass.
        if(instance == null)
            instance = new PreloadManager(context.getApplicationContext());
        return instance;
    }

    /**
     * Build a config representing the detail config of the given JSON config
     * that is to be preloaded
     */

    private JSONObject buildDetailConfig(JSONObject config) {
        // Returned in every path, even when empty or after a JSON error, so callers never get
        // null.
        JSONObject del = new JSONObject();
        try {
            //No config
            if(config == null)
                return del;

            //Detail data
            if(config.has("detailaction")) {
                // Each detail-prefixed key is copied as a string under its unprefixed name; for
                // example "detailaction":"backend-request" becomes "action":"backend-request",
                // which Action.ActionBuilder reads.
                del.put("action",config.optString("detailaction"));
            }
            if(config.has("detailparameter")) {
                del.put("parameter",config.optString("detailparameter"));
            }

            if(config.has("detailconfirm")) {
                del.put("confirm",config.optString("detailconfirm"));
            }

            if(config.has("detailconfig")) {
                del.put("config",config.optString("detailconfig"));
            }

            if(config.has("detailcontent")) {
                del.put("content",config.optString("detailcontent"));
            }

            if(config.has("detailaffinity")) {
                del.put("affinity",config.optString("detailaffinity"));
            }

        } catch (JSONException ex) {
            Log.d(TAG,"Unable to read from configuration");
        }
        return del;
    }


    private String getContentKey(JSONObject c) {
        if(c == null)
            return "items";
        // The default "items" applies both when the config is null and when it has no
        // itemcontentkey.
        return c.optString("itemcontentkey","items");
    }


    private boolean isRequestAction(String action) {
        // Only these two action names are treated as backend requests worth preloading; every
        // other action is skipped.
        if("backend-request".equals(action)) {
            return true;
        } else if("view-backend-list".equals(action)) {
            return true;
        }
        return false;
    }


    /* Resolves the backend to use for the given config */
    protected RequestSettings resolveBackend(JSONObject config) {
        String backend = null;
        // An absent "backend" key makes optString return null here, so the "default" backend is
        // used.
        if(config != null && config.optString("backend",null) != null)
            backend = config.optString("backend");
        else
            backend = "default";
        return BackendRegistry.getInstance(context).buildBackend(backend, null);
    }


    /* Parses the content of the caller list item into a JSON node.
        Will return null if no object identified */
    protected JsonNode parseContent(String contentString) {
        // A JSON object is parsed directly. A bare array is wrapped under "items", so "[1,2]"
        // becomes {"items":[1,2]}. Any other text, or null, yields null.
        JsonNode node = null;
        if(contentString != null) {
            try {
                node = new JsonNode(contentString);
            } catch (JSONException jex) {
                try {
                    JSONArray s = new JSONArray(contentString);
                    JSONObject o = new JSONObject();
                    o.put("items", s);
                    node = new JsonNode(o);
                } catch (JSONException jex2) {

                }
            }
        }
        return node;
    }


    public void preload(String content, int depth, JSONObject config) {
        //No preload depth left, abandoning preload
        if(depth<=0) return;

        JSONArray a = null;
        try {
            // Null content becomes an empty object, so the path lookup runs against nothing
            // instead of throwing.
            JSONObject aobj = content != null ? new JSONObject(content) : new JSONObject();
            a = JsonUtils.getJSONArrayByPath(aobj,getContentKey(config));
        } catch (JSONException e) {
            try {
                // Used when the content is a top-level array instead of an object, or when the
                // path lookup throws.
                a = new JSONArray(content);
            } catch (JSONException ex) {

            }
        }

        /* There was a reference to a valid JSON array */
        if(a != null) {
            JSONObject detailconfig = buildDetailConfig(config);

            //Preload all elements
            for(int i = 0; i < a.length(); ++i) {
                // optString turns object elements into their JSON text, so every item is handled
                // as a string from here on.
                String contentString = a.optString(i);

                /* Try to parse the contentString as JSON object */
                JsonNode node = parseContent(contentString);

                Action.ActionBuilder actionBuilder = new Action.ActionBuilder();
                actionBuilder.applyLegacyJson(context, detailconfig, node);
                // An item that is not JSON is passed on as a plain selection value.
                if(node==null)
                    actionBuilder.setSelection(contentString);

                Action action = actionBuilder.build(context);

                //Only preload backend request actions
                if(isRequestAction(action.getAction())) {
                    JSONObject del = action.getConfigObject(new ResourceLoader(context));

                    if(del == null) {
                        Log.w(TAG,"Could not read configuration so we ignore this preload "+action);
                        // Skips only this item; the loop goes on with the next one.
                        continue;
                    }

                    /* Extract and assign bindings */

                    JSONArray bindings = del.optJSONArray("bindings");

                    try {
                        // Items that are not JSON objects throw here and are skipped by the catch
                        // below, even though their action was built.
                        JSONObject requestPayload = new JSONObject(contentString);
                        requestPayload = BindingRegistry.resolveFields(context, requestPayload, bindings);
                        String postBodyPath = del.optString("path");
                        // Placeholders in the path are filled from the item's parsed content.
                        postBodyPath = BindingResolver.resolveTextFromString(context, postBodyPath, node);

                        /* Extract backend */

                        RequestSettings backendRequest = resolveBackend(del);

                        /* Build task */

                        startPreloadTask(depth-1, backendRequest, del, postBodyPath, requestPayload.toString(), action.getAffinity());
                    } catch (JSONException e) {
                        Log.d(TAG, "Error on binding values");
                    }
                }
            }
        }
    }


    public void preloadFromRoot() {

        JSONArray controller = null;
        ResourceLoader res = new ResourceLoader(context);

        try {
            JSONObject rconfig = null;
            // A missing or unreadable root.json ends the whole preload.
            rconfig = new JSONObject(res.readVerifiedString("root.json"));
            String preloadCache = rconfig.optString("preloadcache");

            // An empty value means no preload list is configured, which leaves controller null and
            // returns below.
            if(preloadCache!=null && !preloadCache.equals("")) {
                /* Fetch preload cache from raw data */
                controller = new JSONArray(res.readVerifiedString(preloadCache));
            }
        } catch (JSONException ex) {
            Log.w(TAG, "Unable to load config");
            return;
        } catch (IOException io) {
            Log.w(TAG, "Unable to convert config to JSONObject or JSONArray");
            return;
        }

        if(controller == null)
            return;

        /* Retrieve lists and build tasks */

        for(int i = 0; i < controller.length(); ++i) {
            try {
                JSONObject preloadconfig = controller.getJSONObject(i);
                // An entry without "depth" gets 0.
                int depth = preloadconfig.optInt("depth",0);
                String list_config_file = preloadconfig.optString("config","");
                // A read or parse failure for one entry is logged by the catches below, and the
                // loop moves on to the next entry.
                JSONObject config = new JSONObject(res.readVerifiedString(list_config_file));
                // List configs without a "path" are not preloaded.
                if(config.has("path")) {
                    String backendpath = config.optString("path");

                    RequestSettings backendRequest = resolveBackend(config);
                    // Root lists are requested with no payload and master affinity.
                    startPreloadTask(depth, backendRequest, config, backendpath, null, ScreenMode.MASTER);
                }
            } catch(JSONException ex) {
                Log.d(TAG,"Couldn't get JSONObject from config at index: " + i);
            } catch(IOException io) {
                Log.d(TAG,"Config not found in DataProvider");
            }
        }
    }


    protected void startPreloadTask(int depth, RequestSettings request, JSONObject config, String postBodyPath, String requestPayload, ScreenMode affinity) {
        PageTask pr = new PageTask(depth, context, request, config, postBodyPath, requestPayload, affinity);
        // Runs on the shared task executor with no arguments.
        pr.executeOnExecutor(TaskExecutor.getExecutor(), new Void[0]);
    }
}
