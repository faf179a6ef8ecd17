/*
 * Switches views at once, then snaps the incoming view horizontally back to its resting position
 * with a very stiff spring.
 */
package se.lanteno.dynapp.transition;

import android.view.View;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import kotlin.jvm.internal.Intrinsics;

public final class SpringTransition implements Transition {
  private final SpringForce spring;

  public SpringTransition() {
    this.spring = new SpringForce();
    this.spring.setDampingRatio(0.75F);
    // Stiffness 10000 with damping 0.75 makes the view settle quickly with a small overshoot.
    this.spring.setStiffness(10000.0F);
  }

  public void animate(View from, View to, boolean reverse) {
    Intrinsics.checkNotNullParameter(from, "from");
    Intrinsics.checkNotNullParameter(to, "to");
    to.setVisibility(View.VISIBLE);
    from.setVisibility(View.GONE);
    SpringAnimation animation = new SpringAnimation(to, DynamicAnimation.TRANSLATION_X, 0.0F);
    // The view moves right at 6500 pixels per second from its current translationX, and the spring
    // returns it to 0; reverse is not used.
    animation.setStartVelocity(6500.0F);
    SpringAnimation springAnimation = animation;
    springAnimation.setSpring(spring.setFinalPosition(0.0F));
    springAnimation.start();
    DynamicAnimation.OnAnimationEndListener endListener = new SpringEndListener();
    springAnimation.addEndListener(endListener);
  }
}
