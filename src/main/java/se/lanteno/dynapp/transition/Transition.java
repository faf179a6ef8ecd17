/*
 * Contract for moving from one view to another, optionally in reverse.
 */
package se.lanteno.dynapp.transition;

import android.view.View;

public interface Transition {
  void animate(View from, View to, boolean reverse);
}
