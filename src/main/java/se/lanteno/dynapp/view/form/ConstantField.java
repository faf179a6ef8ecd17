/*
 * Holds a fixed form value that the constructor resolves once from the JSON "value" entry against
 * the data source. It is always valid, ignores refresh and listeners, and setValue simply replaces
 * the string.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;

import org.json.JSONObject;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;

public class ConstantField implements FormField {

    /**
     * Stays null when the JSON has no "value" key, so getValue and getValueOrNull both return null
     * then.
     */
    String value = null;

    public ConstantField(Context context, JSONObject json, ContentNode dataSource) {
        if (json.has("value")) {
            value = BindingResolver.resolveTextFromString(context, json.optString("value", null), dataSource);
        }
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void refresh() {
        //Empty
    }

    @Override
    public Object getValueOrNull() {
        return value;
    }

    @Override
    public void setListener(FieldListener listener2) {
        //Empty
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(String newValue) {
        value = newValue;
    }

}
