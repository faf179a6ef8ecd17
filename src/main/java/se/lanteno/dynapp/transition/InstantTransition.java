/*
 * Swaps views through zero-duration fades, so InstantListener hides the old view as soon as its
 * fade ends. Unlike CrossfadeTransition, it does not cancel running animations first.
 */
package se.lanteno.dynapp.transition;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class InstantTransition implements Transition {
  public void animate(View from, View to, boolean reverse) {
    Intrinsics.checkNotNullParameter(from, "from");
    Intrinsics.checkNotNullParameter(to, "to");
    to.setAlpha(0.0F);
    to.setVisibility(View.VISIBLE);
    to.animate().alpha(1.0F).setDuration(0L).setListener(null);
    from.animate().alpha(0.0F).setDuration(0L).setListener(new InstantListener(from, to));
  }
}
