/*
 * Contract for asking a form field whether its value has changed.
 */
package se.lanteno.dynapp.view.form;

public interface DirtyCheck {

    boolean isDirty();
}
