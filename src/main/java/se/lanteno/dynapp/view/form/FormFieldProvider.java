/*
 * Factory keyed by field type: it builds a field's state from its JSON definition, inflates the
 * field's view, and maps the type to a view type number.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

public interface FormFieldProvider {
    FormField createFieldState(String type, Context context, JSONObject item, ContentNode contentSource, FormContext parent);

    View createView(String type, ViewGroup parent, LayoutInflater inflater);

    int getViewType(String type);
}
