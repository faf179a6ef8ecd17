/*
 * Fills a LinearLayout with one view per field description. buildForm hides the layout and returns
 * for a null or empty array; otherwise it clears the layout and adds the fields in order, logging
 * and skipping any entry that fails to read. addField asks the provider for a view by "type", tags
 * and hides it per the JSON, and appends it. For FormFieldView views it then reports the view to
 * the listener before calling init and attachToForm.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.content.ContentNode;

public class FormBuilder {

    private static final String TAG = "h0";

    private static void addField(LinearLayout parent, ThemeManager formContext, FormListener listener, JSONObject item, ContentNode dataSource, int position) throws JSONException {
        // getString throws JSONException when "type" is missing, and buildForm catches it so only
        // this field is skipped.
        String type = item.getString("type");
        boolean hidden = item.optBoolean("hidden", false);
        String key = item.optString("key", null);

        Context context = parent.getContext();
        FormFieldProvider provider = FormFieldProviderLoader.getProvider(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = provider.createView(type, parent, inflater);
        if (view != null) {
            if (key != null) {
                view.setTag(key);
            }
            if (hidden) {
                view.setVisibility(View.GONE);
            }

            parent.addView(view, parent.getChildCount());
            if (view instanceof FormFieldView) {
                FormFieldView specificField = (FormFieldView)view;
                listener.onFieldAdded(position, specificField);
                specificField.init(listener, item, dataSource);
                specificField.attachToForm(formContext);
            }
        } else {
            // No view is added here, so later children sit at lower child indexes than their array
            // positions.
            Log.d(TAG, "Unknown field type " + type);
        }
    }

    public static void buildForm(LinearLayout parent, FormListener listener, ThemeManager formContext,
                                 JSONArray fields, ContentNode dataSource) {
        if (fields != null && fields.length() != 0) {
            parent.setVisibility(View.VISIBLE);
        } else {
            parent.setVisibility(View.GONE);
            return;
        }

        parent.removeAllViews();

        for (int i = 0; i < fields.length(); i++) {
            try {
                JSONObject field = fields.getJSONObject(i);
                addField(parent, formContext, listener, field, dataSource, i);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to add field", e);
            }
        }
    }
}
