/*
 * Runs when the zero-length fade ends. It hides the old view and restores both alphas to 1, so
 * both views are opaque the next time they are shown.
 */
package se.lanteno.dynapp.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class InstantListener extends AnimatorListenerAdapter {
  final View from;
  final View to;

  InstantListener(View from, View to) {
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
