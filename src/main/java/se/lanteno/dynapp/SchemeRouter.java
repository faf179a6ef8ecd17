/*
 * Defers deep links until the app can act on them. handleUri records a link's host and query
 * parameters as one pending link. routeSchemeActions later takes that link, looks the host up
 * under "schemeactions" in root.json and executes the matching action with the query values as
 * content. Each handleUri call replaces any earlier pending link. A taken link is dropped even
 * when no action matches it.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonNode;
import timber.log.Timber;

public class SchemeRouter {
    
    /**
     * Shared by both static entry points; written and taken under the class lock.
     */
    private static PendingLink pending;

    /**
     * Reads and clears under the class lock, so a link is handed out once.
     */
    private static synchronized PendingLink takePending(){
        PendingLink pend = pending;
        pending = null;
        return pend;
    }

    public static void routeSchemeActions(Context context){
        // Returns before root.json is read when no link is waiting.
        if(pending == null){
            return;
        }
        PendingLink pend = takePending();
        
        ResourceLoader loader = new ResourceLoader(context);
        
        JSONObject rootConfig = null;    
        try{
            String json = loader.readVerifiedString("root.json");
            rootConfig = new JSONObject(json);
        }catch(JSONException e){
            Timber.e(e,"Invalid root.json format.");
        }catch(IOException e){
            Timber.e(e, "Could not read root.json.");
        }
        
        // When root.json cannot be read or parsed, or lacks schemeactions, the taken link is
        // dropped, not restored.
        if(rootConfig == null || !rootConfig.has("schemeactions")){
            Timber.e("No schemeactions present in root.json.");
            return;
        }                    
        
        JSONObject schemes = null;
        try{
            schemes = rootConfig.getJSONObject("schemeactions");            
        }catch(JSONException e){
            Timber.e(e, "No schemeactions present in root.json.");
        }
        
        // Hosts with no entry are ignored; the content is null for a link without query
        // parameters.
        if(schemes != null && schemes.has(pend.key)){
            try{                    
                Action.ActionBuilder builder = new Action.ActionBuilder();                
                builder.applyJson(context, schemes.getJSONObject(pend.key), pend.content, false);                    
                builder.setContentObject(pend.content);
                builder.execute(context);

            }catch(JSONException e){
                Timber.e(e,"No valid action for key: " + pend.key);
            }
        }
    }

    private static synchronized void setPending(String identifier, ContentNode content){
        SchemeRouter.pending =  new PendingLink(identifier, content);
    }

    public static void handleUri(Uri uri){
        if(uri == null){
            return;
        }
        String identifier = uri.getHost();
        if(identifier == null){
            return;
        }
        JsonNode content = null;
        Set<String> names = uri.getQueryParameterNames();
        // Without query parameters the content stays null rather than an empty node.
        if(names.size() > 0){
            try{
                JSONObject values = new JSONObject();
                for(String key : names){
                    values.put(key, uri.getQueryParameter(key));
                }
                content = new JsonNode(values);
            }catch(JSONException e){
                Timber.e(e, "Could not resolve content from uri: " + uri);
            }
        }

        setPending(identifier, content);
    }

    /**
     * Immutable pair of the action key and the content to run it with.
     */
    private static class PendingLink{

        private final String key;
        private final ContentNode content;

        private PendingLink(String key, ContentNode content){
            this.key = key;
            this.content = content;
        }

    }
    
}
