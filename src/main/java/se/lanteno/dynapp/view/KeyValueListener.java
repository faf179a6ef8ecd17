/*
 * Callback that reports a changed value together with the key it belongs to.
 */
package se.lanteno.dynapp.view;

public interface KeyValueListener {
	void onValuesChanged(String key, String value);
}
