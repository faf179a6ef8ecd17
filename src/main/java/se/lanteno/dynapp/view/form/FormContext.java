/*
 * Form-wide state given to fields: editability, a registry of fields by key, and named variables.
 */
package se.lanteno.dynapp.view.form;

public interface FormContext {
    boolean isEditable();
    void registerField(BindingTarget field, String key);
    void setVariable(String key, Object value);
}
