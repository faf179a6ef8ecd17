/*
 * Contract for binding one named view attribute from a source; it returns the resolved text.
 */
package se.lanteno.dynapp.binder.attribute;

import android.view.View;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

public interface AttributeBinder {

    String bind(View view, String attribute, JSONObject source, ContentNode node);
}
