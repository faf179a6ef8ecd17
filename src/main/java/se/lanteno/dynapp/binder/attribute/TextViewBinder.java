/*
 * Binds text-specific attributes on a TextView after the base theme handling. "hint" sets the hint
 * and "editable" switches input on an EditText. "key", "font" and "color" update the theme through
 * the view's config when one is present.
 */
package se.lanteno.dynapp.binder.attribute;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.cell.dynamic.ViewConfig;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.views.InputFocusHelper;
import timber.log.Timber;

public class TextViewBinder extends BaseAttributeBinder {

    @Override
    public String bind(View view, String attribute, JSONObject source, ContentNode node) {
        String text = super.bind(view, attribute, source, node);
        TextView textView = (TextView) view;
        if("hint".equals(attribute)) {
            textView.setHint(text);
        } else if ("editable".equals(attribute)) {
            // A null value or anything but "true" in any letter case turns input off.
            boolean enabled = text != null && Boolean.parseBoolean(text) ? true : false;
            if(view instanceof EditText) {
                InputFocusHelper.setInputEnabled((EditText) view, enabled);
            } else {
                // For a plain TextView, "editable" is only logged and the view is left as it was.
                Timber.d("Unsupported view: " + view + " for attribute: " + attribute) ;
            }
        } else {
            ViewConfig config = (ViewConfig) view.getTag(ViewIds.cellConfig);
            if (config != null) {
                if("key".equals(attribute) ||"font".equals(attribute) || "color".equals(attribute)) {
                    applyTheme(config, textView, attribute, text);
                }
            }
        }
        return text;
    }
}
