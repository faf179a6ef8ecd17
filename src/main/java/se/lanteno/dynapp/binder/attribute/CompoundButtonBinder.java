/*
 * Binds attributes of a CompoundButton after the base theme handling. "label" sets the text and
 * "editable" sets whether the button can be clicked. The "color", "checkedcolor" and
 * "selectedcolor" attributes update the theme through the view's config.
 */
package se.lanteno.dynapp.binder.attribute;

import android.view.View;
import android.widget.CompoundButton;

import org.json.JSONObject;

import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.cell.dynamic.ViewConfig;
import se.lanteno.dynapp.content.ContentNode;

public class CompoundButtonBinder extends BaseAttributeBinder {

    @Override
    public String bind(View view, String attribute, JSONObject source, ContentNode node) {
        String resolved = super.bind(view, attribute, source, node);
        // The cast throws for any view that is not a CompoundButton; base handling has already run
        // by then.
        CompoundButton compoundButton = (CompoundButton) view;
        if("label".equals(attribute)) {
            compoundButton.setText(resolved);
        } else if ("editable".equals(attribute)) {
            // Any value other than "true" in any letter case, including null, makes the button
            // unclickable.
            boolean clickable = Boolean.parseBoolean(resolved);
            compoundButton.setClickable(clickable);
        } else {
            ViewConfig config = (ViewConfig) view.getTag(ViewIds.cellConfig);
            if(config != null) {
                if ("color".equals(attribute) ||
                        "checkedcolor".equals(attribute) ||
                        "selectedcolor".equals(attribute)) {
                    applyTheme(config, compoundButton, attribute, resolved);
                }
            }
        }
        return resolved;
    }
}
