/*
 * Describes one field kind: it builds the FormField model from JSON, data source and form context,
 * inflates the view, and lists the JSON keys it supports.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

public interface FieldType {
    FormField createField(Context context, JSONObject json, ContentNode dataSource, FormContext formContext);

    View createView(ViewGroup parent, LayoutInflater inflater);

    Set<String> getSupportedKeys();
}
