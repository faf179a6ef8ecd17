/*
 * Holds the state of one form's fields, built from a JSON array of field definitions. Until init
 * supplies the definitions, context and content source, the array is empty and every loop runs
 * zero times. Each field's state is created lazily, by position, through the configured provider
 * and then cached. Views are attached through onFieldAdded as they appear. The whole-form loops
 * read, set, validate or stop every state in definition order. Variable changes and bindings go to
 * the shared FieldBindingRegistry, and form change events become actions run against the parent's
 * JSON.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonNode;

public class FormFieldManager implements FormContext, FormListener, JsonFormItem {

    private final static String TAG = "n";
    private final FieldBindingRegistry bindingRegistry;

    /**
     * States and views are both keyed by definition position; once a state is created it stays
     * cached for that position.
     */
    private HashMap<Integer, FormField> fieldStates = new HashMap<>();
    private HashMap<Integer, FormFieldView> fieldViews = new HashMap<>();
    private ContentNode contentSource;
    private JSONArray fieldDefinitions;
    private final ScreenMode host;
    private final JsonFormItem parent;
    private boolean enabled = true;
    private Context context;

    public FormFieldManager(ScreenMode host, JsonFormItem parent, FieldBindingRegistry bindingRegistry) {
        this.host = host;
        this.parent = parent;
        this.fieldDefinitions = new JSONArray();
        this.bindingRegistry = bindingRegistry;
    }

    /**
     * Throws JSONException when the position is out of range or the definition has no "type";
     * every caller logs it and moves on to the next field.
     */
    private FormField getFieldState(int position) throws JSONException {
        FormField state = fieldStates.get(position);
        if (state == null) {
            JSONObject definition = fieldDefinitions.getJSONObject(position);
            String type = definition.getString("type");
            Log.d(TAG, "New FieldState created of type " + type);
            state = FormFieldProviderLoader.getProvider(context).createFieldState(type, context, definition, contentSource, this);
            if (state == null) {
                // An unknown type has no view; a constant state keeps it out of validation.
                Log.d(TAG, "Unknown field type " + type);
                state = new ConstantField(context, definition, contentSource);
            }
            fieldStates.put(position, state);
        }
        return state;
    }

    /**
     * An explicit "persist" flag in the definition wins. Without one, "inputpin" fields are not
     * persisted and every other type is, so a plain text field with no flag gives true.
     */
    private boolean shouldPersist(String type, JSONObject item) {
        if ("inputpin".equals(type)) {
            return item.optBoolean("persist", false);
        } else {
            return item.optBoolean("persist", true);
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject content = new JSONObject();
        for (int i = 0; i < fieldDefinitions.length(); i++) {
            try {
                JSONObject item = fieldDefinitions.getJSONObject(i);
                String key = item.optString("key", null);

                // Only store fields with a key
                if (!TextUtils.isEmpty(key)) {
                    FormField state = getFieldState(i);
                    if (state.getValue() != null) {
                        content.put(key, state.getValue());
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Bad field definition", e);
            }
        }

        return content;
    }

    @Override
    public void onFormChanged(JSONObject changeEvent) {
        // The node is built from the parent's serialized JSON rather than from this manager's
        // fields alone.
        JsonNode root = new JsonNode(getJson());
        Action.ActionBuilder actionBuilder = new Action.ActionBuilder();
        actionBuilder.applyJson(context, changeEvent, root, true);
        // Set screenmode to be able to set default affinity to our own mode
        actionBuilder.setDefaultAffinity(host);
        actionBuilder.execute(context);
    }

    @Override
    public boolean isValid() {
        boolean valid = true;
        for (int i = 0; i < fieldDefinitions.length(); i++) {
            try {
                // The field's isValid sits on the left of &&, so every field is checked even after
                // an earlier one has failed; a definition that fails to load makes the form
                // invalid.
                valid = getFieldState(i).isValid() && valid;
            } catch (JSONException e) {
                Log.e(TAG, "Bad field definition", e);
                valid = false;
            }
        }
        return valid;
    }

    @Override
    public void onFieldAdded(int position, FormFieldView formFieldView) {
        // A recycled view is first removed from any position it held before, and a view that
        // already sits at this position loses its state, so no two views share a state.
        fieldViews.values().remove(formFieldView);
        if(fieldViews.containsKey(position)) {
            fieldViews.get(position).setFieldState(null);
        }
        fieldViews.put(position, formFieldView);
        try {
            FormField state = getFieldState(position);
            formFieldView.setFieldState(state);
            state.setListener(formFieldView.getFieldStateListener());
            state.refresh();
        } catch (JSONException e) {
            Log.e(TAG, "Could not create fieldstate", e);
        }
    }

    @Override
    public boolean isValid2() {
        // Delegates to the parent's isValid, so fields can ask about the enclosing form rather
        // than about this manager alone.
        return parent.isValid();
    }

    @Override
    public void setVariable(String variableId, Object value) {
        // Pushes the value to every target that the registry holds for this variable id.
        bindingRegistry.notifyBindings(variableId, value);
    }

    @Override
    public boolean isEditable() {
        return enabled;
    }

    @Override
    public void registerField(BindingTarget textView, String textResource) {
        bindingRegistry.addBinding(textView, textResource);
    }

    @Override
    public JSONObject getJson() {
        return parent.toJson();
    }

    @Override
    public ScreenMode getData() {
        return host;
    }

    /**
     * Works like getFieldValues but keeps only the fields that shouldPersist accepts. Unlike
     * toJson, an empty key is not filtered out here, and values come from getValueOrNull.
     */
    public JSONObject getPersistedValues() {
        JSONObject content = new JSONObject();
        for (int i = 0; i < fieldDefinitions.length(); i++) {
            try {
                JSONObject item = fieldDefinitions.getJSONObject(i);
                String key = item.optString("key", null);
                String type = item.optString("type", null);

                if (key != null && shouldPersist(type, item)) {
                    Object value = getFieldState(i).getValueOrNull();
                    if (value != null) {
                        content.put(key, value);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to read field configuration", e);
            }
        }
        return content;
    }

    /**
     * Only detaches the states that implement Detachable; other states and the views are left as
     * they are. Like every loop here, it first creates any state not yet built.
     */
    public void refresh() {
        for (int i = 0; i < fieldDefinitions.length(); i++) {
            try {
                FormField state = getFieldState(i);
                if (state instanceof Detachable) {
                    ((Detachable) state).detach();
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to read field configuration", e);
            }
        }
    }

    public JSONObject getFieldValues() {
        JSONObject content = new JSONObject();
        for (int i = 0; i < fieldDefinitions.length(); i++) {
            try {
                JSONObject item = fieldDefinitions.getJSONObject(i);
                String key = item.optString("key", null);

                if (key != null) {
                    Object value = getFieldState(i).getValueOrNull();
                    if (value != null) {
                        content.put(key, value);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to read field configuration", e);
            }
        }
        return content;
    }

    /**
     * Returns at the first dirty state; a definition that fails to load counts as clean.
     */
    public boolean hasPendingChanges() {
        for (int i = 0; i < fieldDefinitions.length(); i++) {
            try {
                FormField state = getFieldState(i);
                if (state instanceof DirtyCheck && ((DirtyCheck) state).isDirty()) {
                    return true;
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to read field configuration", e);
            }
        }
        return false;
    }

    /**
     * Calls release on each state that implements Releasable; other states are untouched.
     */
    public void activate() {
        for (int i = 0; i < fieldDefinitions.length(); i++) {
            try {
                FormField state = getFieldState(i);
                if (state instanceof Releasable) {
                    ((Releasable) state).release();
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to read field configuration", e);
            }
        }
    }

    public void setValues(JSONObject fieldData) {
        for (int i = 0; i < fieldDefinitions.length(); i++) {
            try {
                JSONObject item = fieldDefinitions.getJSONObject(i);
                String key = item.optString("key", null);

                // Only the keys present in fieldData change, and other fields keep their values.
                // Each value is read as a string, so a number 5 is set as "5".
                if (key != null && fieldData.has(key)) {
                    String value = fieldData.optString(key);
                    if (value != null) {
                        getFieldState(i).setValue(value);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to read field configuration", e);
            }
        }
    }

    /**
     * Sets every keyed field to the empty string and leaves fields without a key as they are.
     */
    public void clearValues() {
        for (int i = 0; i < fieldDefinitions.length(); i++) {
            try {
                JSONObject item = fieldDefinitions.getJSONObject(i);
                String key = item.optString("key", null);

                if (key != null) {
                    getFieldState(i).setValue("");
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to read field configuration", e);
            }
        }
    }

    public void setEnabled(boolean enabled) {
        // Read back only through isEditable.
        this.enabled = enabled;
    }

    public void init(Context context, JSONArray fieldDefinitions, ContentNode contentSource) {
        // A null array becomes an empty one, so the loops run zero times. States already cached by
        // position are kept.
        this.fieldDefinitions = fieldDefinitions != null ? fieldDefinitions : new JSONArray();
        this.contentSource = contentSource;
        this.context = context;
    }

    /**
     * Stops each Stoppable state; a definition that fails is logged and the remaining fields are
     * still stopped.
     */
    public void stopFields() {
        for (int i = 0; i < fieldDefinitions.length(); i++) {
            try {
                FormField state = getFieldState(i);
                if (state instanceof Stoppable) {
                    ((Stoppable) state).stop();
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to read field configuration", e);
            }
        }
    }

}
