/*
 * Shows a JSON array of field descriptions in a RecyclerView. getItemViewType asks the shared
 * provider for a view type from each item's "type" string and records the name under that number.
 * onCreateViewHolder then uses the recorded name to ask the provider for a view, falling back to a
 * "space" view. onBindViewHolder tags the view and shows or hides it, initialises it from the item
 * JSON and data source, attaches it to the theme manager and reports it to the form listener.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.content.ContentNode;

public class FormAdapter extends RecyclerView.Adapter<FormAdapter.FieldViewHolder> {
    private JSONArray fields;
    private Context context;
    private ContentNode dataSource;
    private FormListener formListener;
    private ThemeManager formContext;
    /**
     * Filled by getItemViewType; RecyclerView asks for a position's view type before it creates a
     * holder for it, so onCreateViewHolder can find the name here.
     */
    private HashMap<Integer, String> typeNames = new HashMap<Integer, String>();

    public static class FieldViewHolder extends RecyclerView.ViewHolder {

        private FormFieldView field;
        private View container;

        /**
         * The field must also be a View, since any other FormFieldView fails the cast.
         */
        public FieldViewHolder(FormFieldView field) {
            super((View) field);
            this.field = field;
            this.container = (View)field;
        }
    }

    public FormAdapter(Context context, FormListener formListener, ThemeManager formContext, JSONArray fields, ContentNode dataSource) {
        this.context = context;
        this.formContext = formContext;
        this.fields = fields;
        this.dataSource = dataSource;
        this.formListener = formListener;
    }

    /**
     * Returns an empty string when the item has no "type". A non-object entry makes optJSONObject
     * return null, and this call then throws.
     */
    private String typeAt(int position){
        return fields.optJSONObject(position).optString("type");
    }

    @Override
    public void onBindViewHolder(FieldViewHolder holder, int position) {
        try {
            JSONObject item = fields.getJSONObject(position);
            boolean hidden = item.optBoolean("hidden", false);
            String key = item.optString("key", null);
            if (key != null) {
                holder.container.setTag(key);
            }
            // Visibility is set in both branches because the holder may be a recycled view that
            // was hidden for an earlier item.
            if (hidden) {
                holder.container.setVisibility(View.GONE);
            } else {
                holder.container.setVisibility(View.VISIBLE);
            }
            holder.field.init(formListener, item, dataSource);
            holder.field.attachToForm(formContext);
            formListener.onFieldAdded(position, holder.field);

        } catch (JSONException e) {
            Log.e(FormAdapter.class.getSimpleName(), "Could not read item");
        }
    }


    @Override
    public FieldViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FormFieldProvider provider = FormFieldProviderLoader.getProvider(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = provider.createView(typeNames.get(viewType), parent, inflater);
        // An unknown type has no view of its own; an empty space keeps its position, as FormBuilder
        // adds nothing for it.
        if (view == null) {
            view = provider.createView("space", parent, inflater);
        }
        return new FieldViewHolder((FormFieldView) view);
    }

    @Override
    public int getItemCount() {
        return fields.length();
    }

    @Override
    public int getItemViewType(int position) {
        FormFieldProvider provider = FormFieldProviderLoader.getProvider(context);
        String typeAt = typeAt(position);
        int viewType = provider.getViewType(typeAt);
        typeNames.put(viewType, typeAt);
        return viewType;
    }
}
