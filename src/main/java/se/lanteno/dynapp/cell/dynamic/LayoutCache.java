/*
 * Loads layout JSON by uri through the resource loader, parses it once and caches the object, so
 * later requests for the same uri return the same instance.
 */
package se.lanteno.dynapp.cell.dynamic;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ResourceLoader;

public class LayoutCache {

    private Map<String, JSONObject> cache = new HashMap<>();
    private final ResourceLoader loader;

    public LayoutCache(ResourceLoader loader){
        this.loader = loader;
    }

    /**
     * Read or parse failures become a LayoutException naming the uri, and nothing is cached for
     * that uri, so a later call retries.
     */
    public JSONObject getLayout(String uri) throws LayoutException {
        if (cache.containsKey(uri)){
            return cache.get(uri);
        } else {
            try {
                JSONObject jsonObject = new JSONObject(loader.readVerifiedString(uri));
                cache.put(uri, jsonObject);
                return jsonObject;
            } catch (JSONException e) {
                throw new LayoutException("Could not parse layout: " + uri, e);
            } catch (IOException e) {
                throw new LayoutException("Could not load layout: " + uri, e);
            }
        }
    }

}
