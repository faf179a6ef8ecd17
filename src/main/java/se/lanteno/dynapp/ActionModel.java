/*
 * Holds one parsed view or action definition: a view name and value key split from an identifier,
 * binding sources as JSON objects, and plain string options. The JSON constructor reads every
 * option. It converts string-valued bindings into source objects through BindingResolver.toSource.
 * The four-argument constructor sets only the identifier parts, source, action and parameter and
 * leaves the rest null. No setter changes a field after construction.
 */
package se.lanteno.dynapp;

import android.text.TextUtils;

import java.util.Collections;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.util.CollectionUtils;

public class ActionModel {

    private final String viewName;
    private final String valueKey;
    /**
     * Names split from requireValues; empty when that text is absent or empty.
     */
    private final Set<String> requiredValues;

    private String affinity;
    private String requireValues;
    private JSONObject source;
    private String confirm;
    private String target;
    private String animation;
    private String statistics;
    private String completeAction;
    private JSONObject action;
    private JSONObject parameter;
    private JSONObject config;
    private JSONObject content;
    private JSONObject title;
    
    /**
     * requireValues stays null and requiredValues empty, so models built this way declare no
     * required values.
     */
    public ActionModel(String identifier, JSONObject source, JSONObject actionSource, JSONObject parameter){
        this.valueKey = this.extractValueKey(identifier);
        this.viewName = extractViewName(identifier);
        this.source = source;
        this.action = actionSource;
        this.parameter = parameter;
        this.requiredValues = Collections.emptySet();
    }
    
    private Set<String> parseRequireValues(String requireValues){
        if(TextUtils.isEmpty(requireValues)){
            return Collections.emptySet();
        }
        // The regex splits on either || or &&, so "a||b&&c" gives a, b and c; only the names
        // survive, not which operator joined them. Spaces are kept, so "a || b" gives "a " and "
        // b".
        return CollectionUtils.setOf(requireValues.split("(\\|\\||\\&\\&)"));
    }
    
    /**
     * Takes the text after the first colon, so "profile:email" gives "email" and "profile:" gives
     * an empty key. Without a colon, or with a null identifier, the key is "value".
     */
    private String extractValueKey(String identifier){
        if(identifier != null && identifier.contains(":")){
            return identifier.substring(identifier.indexOf(":") + 1);
        }else{
            return "value";
        }
    }

    /**
     * Takes the text before the first colon, so "profile:email" gives "profile". Without a colon
     * the whole identifier, possibly null, is the view name.
     */
    private String extractViewName(String identifier){
        if(identifier != null && identifier.contains(":")){
            return identifier.substring(0, identifier.indexOf(":"));
        }else{
            return identifier;
        }
    }
    
    public JSONObject getAction(){
        return action;
    }

    public String getAffinity(){
        return affinity;
    }

    public String getAnimation(){
        return animation;
    }

    public String getCompleteAction(){
        return completeAction;
    }

    public JSONObject getConfig(){
        return config;
    }

    public String getConfirm(){
        return confirm;
    }

    public JSONObject getContent(){
        return content;
    }

    public JSONObject getParameter(){
        return parameter;
    }

    public String getRequireValues(){
        return requireValues;
    }

    public JSONObject getSource(){
        return source;
    }

    public String getStatistics(){
        return statistics;
    }

    public String getTarget(){
        return target;
    }

    public JSONObject getTitle(){
        return title;
    }

    public String getViewName(){
        return viewName;
    }

    public String getValueKey(){
        return valueKey;
    }

    /**
     * Also true for the empty key produced by a trailing colon.
     */
    public boolean hasNamedValue(){
        return !"value".equals(this.valueKey);    
    }

    public Set<String> getRequiredValues(){
        return requiredValues;
    }
    
    /**
     * optString returns an empty string when "view" is missing, so viewName is then empty and
     * valueKey is "value".
     */
    public ActionModel(JSONObject view){
        String identifier = view.optString("view");
        this.valueKey = extractValueKey(identifier);
        this.viewName = extractViewName(identifier);
        // These two use optString's empty-string default, so they are empty rather than null when
        // absent.
        this.affinity = view.optString("affinity");
        this.requireValues = view.optString("requirevalues");
        this.requiredValues = parseRequireValues(requireValues);
        // A JSON object is used as is; any other value is read as a string and converted by
        // BindingResolver.toSource. Without a "source" entry an empty object is used, so this
        // constructor never leaves source null.
        if(view.has("source")){
            try{
                this.source = view.getJSONObject("source");
            }catch(JSONException e){
                this.source = BindingResolver.toSource(view.optString("source"));
            }
        }else{
            this.source = new JSONObject();
        }
        // An explicit null default keeps a missing option null rather than empty.
        this.confirm = view.optString("confirm", null);
        this.target = view.optString("target", null);
        this.animation = view.optString("animation", null);
        this.statistics = view.optString("statistics", null);
        this.completeAction = view.optString("completeaction", null);

        // Unlike source, action and the four fields after it stay null when their entry is absent.
        if(view.has("action")){
            try{
                this.action = view.getJSONObject("action");
            }catch(JSONException e){
                this.action = BindingResolver.toSource(view.optString("action"));
            }            
        }

        if(view.has("parameter")){
            try{
                this.parameter = view.getJSONObject("parameter");
            }catch(JSONException e){
                this.parameter = BindingResolver.toSource(view.optString("parameter"));
            }
        }

        if(view.has("config")){
            try{
                this.config = view.getJSONObject("config");
            }catch(JSONException e){
                this.config = BindingResolver.toSource(view.optString("config"));
            }
        }

        if(view.has("content")){
            try{
                this.content = view.getJSONObject("content");
            }catch(JSONException e){
                this.content = BindingResolver.toSource(view.optString("content"));
            }
        }

        if(view.has("title")){
            try{
                this.title = view.getJSONObject("title");
            }catch(JSONException e){
                this.title = BindingResolver.toSource(view.optString("title"));
            }
        }
        
    }
}
