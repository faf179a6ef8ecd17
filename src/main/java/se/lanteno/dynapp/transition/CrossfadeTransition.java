/*
 * Fades the new view in and the old one out at the same time over 650 ms.
 */
package se.lanteno.dynapp.transition;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class CrossfadeTransition implements Transition {
  private final long duration = 650L;

  public void animate(View from, View to, boolean reverse) {
    Intrinsics.checkNotNullParameter(from, "from");
    Intrinsics.checkNotNullParameter(to, "to");
    // Running fades are cancelled first so they do not compete with the new ones, and the null
    // listener drops any listener left on the incoming view.
    from.animate().cancel();
    to.animate().cancel();
    to.setAlpha(0.0F);
    to.setVisibility(View.VISIBLE);
    to.animate().alpha(1.0F).setDuration(this.duration).setListener(null);
    from.animate().alpha(0.0F).setDuration(this.duration).setListener(new CrossfadeListener(from, to));
  }
}
