/*
 * Callback that DynappConfig.reset runs after clearing the saved application settings.
 */
package se.lanteno.dynapp;

public interface ResetListener {
	void onReset();
}
