/*
 * Single-method interface for objects that can be told to stop.
 */
package se.lanteno.dynapp.view.form;

public interface Stoppable {
	void stop();
}
