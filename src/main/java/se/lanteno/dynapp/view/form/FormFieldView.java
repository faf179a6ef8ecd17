/*
 * Contract for a field's view: initialise it from JSON and the data source with the form listener,
 * attach it to the theme manager, and give it the field model.
 */
package se.lanteno.dynapp.view.form;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.content.ContentNode;

public interface FormFieldView {
    public void init(FormListener stateListener, JSONObject json, ContentNode dataSource);
    void attachToForm(ThemeManager themeManager);
    public void setFieldState(FormField formValue);
    public FieldListener getFieldStateListener();
}
