/*
 * Adds a "color" attribute on top of the base theme handling and routes it to the same theme
 * update, but only when the view carries a ViewConfig.
 */
package se.lanteno.dynapp.binder.attribute;

import android.view.View;

import org.json.JSONObject;

import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.cell.dynamic.ViewConfig;
import se.lanteno.dynapp.content.ContentNode;

public class ColorBinder extends BaseAttributeBinder {


    @Override
    public String bind(View view, String attribute, JSONObject source, ContentNode node) {
        String resolved = super.bind(view, attribute, source, node);

        // The config is read again here because super.bind returns only the resolved text.
        ViewConfig config = (ViewConfig) view.getTag(ViewIds.cellConfig);
        if(config != null) {
            if("color".equals(attribute)) {
                applyTheme(config, view, attribute, resolved);
            }
        }
        return resolved;
    }
}
