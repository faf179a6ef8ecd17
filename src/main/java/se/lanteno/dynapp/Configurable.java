/*
 * Declares one method through which an implementer receives a JSON object as its configuration.
 */
package se.lanteno.dynapp;

import org.json.JSONObject;

public interface Configurable {
    public void setConfiguration(JSONObject config);
}
