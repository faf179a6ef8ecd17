/*
 * Flips between two views around the vertical axis in two 300 ms phases. The old view turns
 * edge-on and shrinks to 0.4 scale. When that ends, the new view, preset at the opposite edge-on
 * angle, turns in and grows back to full size.
 */
package se.lanteno.dynapp.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import kotlin.jvm.internal.Intrinsics;

public final class HorizontalFlipTransition implements Transition {
	private final long duration = 300L;

	public void animate(final View from, final View to, boolean reverse) {
		Intrinsics.checkNotNullParameter(from, "from");
		Intrinsics.checkNotNullParameter(to, "to");
		from.animate().cancel();
		to.animate().cancel();
		// Without reverse, the new view starts at -90 degrees and the old one leaves toward 90, so
		// both turn the same way; reverse mirrors both signs.
		to.setRotationY(reverse ? 90F : -90F);
		to.setScaleX(0.4F);
		to.setScaleY(0.4F);
		from.animate()
				.setDuration(this.duration)
				.setInterpolator(new AccelerateInterpolator())
				.rotationY(reverse ? -90F : 90F)
				.scaleX(0.4F)
				.scaleY(0.4F)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animator) {
						to.setVisibility(View.VISIBLE);
						to.animate().setDuration(duration)
								.rotationY(0F)
								.scaleX(1F)
								.scaleY(1F)
								.setInterpolator(new DecelerateInterpolator())
								.setListener(new HorizontalFlipEndListener());
						// Resets the hidden view's rotation and scale so it looks normal when it
						// is shown again.
						from.setRotationY(0F);
						from.setScaleX(1F);
						from.setScaleY(1F);
						from.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * This is the length of one phase, so a full flip lasts 600 ms.
	 */
	public final long getDuration() {
		return duration;
	}
}
