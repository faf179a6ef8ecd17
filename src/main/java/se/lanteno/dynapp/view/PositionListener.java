/*
 * Callback receiving an int position through onPositionChanged.
 */
package se.lanteno.dynapp.view;

public interface PositionListener {

	public void onPositionChanged(int pos);

}
