/*
 * Single-method interface for objects that can be detached; VideoField implements it with an empty
 * body.
 */
package se.lanteno.dynapp.view.form;

public interface Detachable {
    void detach();
}
