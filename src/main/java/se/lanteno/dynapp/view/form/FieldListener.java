/*
 * Empty marker type that each field casts to its own listener sub-interface in setListener.
 */
package se.lanteno.dynapp.view.form;

public interface FieldListener {

}
