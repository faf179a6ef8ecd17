/*
 * Listener for the end of the horizontal flip's second phase; its body does nothing.
 */
package se.lanteno.dynapp.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

final class HorizontalFlipEndListener extends AnimatorListenerAdapter {

	@Override
	public void onAnimationEnd(Animator animator) {
	}
}
