/*
 * Runs when the outgoing fade ends. It hides the old view first, then restores both alphas to 1,
 * so each view is opaque the next time it is shown.
 */
package se.lanteno.dynapp.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class CrossfadeListener extends AnimatorListenerAdapter {
  final View from;
  final View to;

  CrossfadeListener(View from, View to) {
    this.from = from;
    this.to = to;
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    this.from.setVisibility(View.GONE);
    this.to.setAlpha(1.0F);
    this.from.setAlpha(1.0F);
  }
}
