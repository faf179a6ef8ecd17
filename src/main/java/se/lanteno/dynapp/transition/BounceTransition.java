/*
 * Switches views at once, then lets the incoming view spring vertically back to its resting
 * position.
 */
package se.lanteno.dynapp.transition;

import android.view.View;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import kotlin.jvm.internal.Intrinsics;

public final class BounceTransition implements Transition {
  private final SpringForce spring;

  public BounceTransition() {
    this.spring = new SpringForce();
    // A damping ratio of 0.5 is below 1, so the view overshoots and oscillates before settling.
    // One SpringForce is shared by every call.
    this.spring.setDampingRatio(0.5F);
    this.spring.setStiffness(200.0F);
  }

  public void animate(View from, View to, boolean reverse) {
    Intrinsics.checkNotNullParameter(from, "from");
    Intrinsics.checkNotNullParameter(to, "to");
    to.setVisibility(View.VISIBLE);
    from.setVisibility(View.GONE);
    SpringAnimation animation = new SpringAnimation(to, DynamicAnimation.TRANSLATION_Y, 0.0F);
    // The view starts moving down at 1500 pixels per second before the spring pulls it back to
    // translationY 0; reverse is not used.
    animation.setStartVelocity(1500.0F);
    animation.setSpring(spring.setFinalPosition(0.0F));
    animation.start();
  }
}
