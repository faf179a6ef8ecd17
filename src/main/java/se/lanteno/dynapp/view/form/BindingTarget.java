/*
 * Receives text for a bound key; FieldBindingRegistry calls setValue2 with the resolved string.
 */
package se.lanteno.dynapp.view.form;

public interface BindingTarget {
	String getKey();
	void setValue2(String value);
}
