/*
 * Common contract of form field models: validity, value access, listener and setting the value
 * from text.
 */
package se.lanteno.dynapp.view.form;

public interface FormField {

    boolean isValid();

    void refresh();

    Object getValueOrNull();

    void setListener(FieldListener listener);

    Object getValue();

    void setValue(String newValue);

}
