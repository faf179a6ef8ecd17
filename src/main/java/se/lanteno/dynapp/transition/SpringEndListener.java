/*
 * End listener for SpringTransition's animation; it ignores every reported end value.
 */
package se.lanteno.dynapp.transition;

import androidx.dynamicanimation.animation.DynamicAnimation;

final class SpringEndListener implements DynamicAnimation.OnAnimationEndListener {
  public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
  }
}
