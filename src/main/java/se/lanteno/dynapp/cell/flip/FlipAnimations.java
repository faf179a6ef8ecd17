package se.lanteno.dynapp.cell.flip;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.widget.ViewAnimator;

/**
 * Builds flip animations between two views of a {@link android.widget.ViewAnimator}.
 * The first animation rotates the outgoing view away, the second rotates the
 * incoming view in once the first half is done.
 */
public class FlipAnimations {

    /**
     * This constructs a pair of Animation objects, the out animation at index 0
     * and the in animation at index 1, for use with
     * {@link android.widget.ViewAnimator#setOutAnimation(Animation)} and
     * {@link android.widget.ViewAnimator#setInAnimation(Animation)}.
     */
    public static Animation[] createFlipAnimations(View from, View to,
                                                   FlipDirection direction, long duration, Interpolator interpolator) {
        // Index 0 is the out animation for the current view and index 1 is the in animation for
        // the next view. Callers index into this array directly.
        Animation[] animations = new Animation[2];

        // Both halves rotate around the centre of the outgoing view, so a 300 x 200 px view gives
        // a centre of (150, 100). The size of the incoming view is not used.
        float centerX = from.getWidth() / 2.0f;
        float centerY = from.getHeight() / 2.0f;

        // First half of the animation - rotate the outgoing view away while scaling down
        FlipRotation rotation = new FlipRotation(direction.getPivotX(),
                direction.getStartDegrees(), centerX, centerY, .75f,
                FlipRotation.ScaleType.SCALE_DOWN);
        rotation.setDuration(duration);
        rotation.setFillAfter(true);
        // A null interpolator falls back to a new AccelerateInterpolator. Each half gets its own
        // instance.
        rotation.setInterpolator(interpolator != null ? interpolator : new AccelerateInterpolator());

        // Vertical flips use orientation 0, horizontal flips orientation 1
        if (direction == FlipDirection.BOTTOM_TOP
                || direction == FlipDirection.TOP_BOTTOM) {
            rotation.setOrientation(0);
        } else {
            rotation.setOrientation(1);
        }

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(rotation);

        animations[0] = set;

        // Second half of the animation - rotate the incoming view in while scaling up,
        // starting after the first half
        FlipRotation rotationSecond = new FlipRotation(direction.getEndDegrees(),
                direction.getPivotY(), centerX, centerY, .75f,
                FlipRotation.ScaleType.SCALE_UP);
        rotationSecond.setDuration(duration);
        rotationSecond.setFillAfter(true);
        rotationSecond.setInterpolator(interpolator != null ? interpolator : new AccelerateInterpolator());
        // The incoming half waits one full duration, so the flip takes twice the duration in
        // total. With the 250 ms default, the in animation runs from 250 to 500 ms.
        rotationSecond.setStartOffset(duration);

        if (direction == FlipDirection.BOTTOM_TOP
                || direction == FlipDirection.TOP_BOTTOM) {
            rotationSecond.setOrientation(0);
        } else {
            rotationSecond.setOrientation(1);
        }

        AnimationSet set2 = new AnimationSet(true);
        set2.addAnimation(rotationSecond);

        animations[1] = set2;

        return animations;
    }

    // Flips the ViewAnimator to its next child

    public static void flip(ViewAnimator viewAnimator,
                            FlipDirection direction) {
        // 250 ms per half, so the whole flip takes 500 ms.
        flipWithDuration(viewAnimator, direction, 250);
    }

    /**
     * Needs at least one child. With none, the modulo below divides by zero and throws
     * ArithmeticException.
     */
    public static void flipWithDuration(ViewAnimator viewAnimator,
                                        FlipDirection direction, long duration) {
        View nextView = viewAnimator.getCurrentView();
        int displayedChild = viewAnimator.getDisplayedChild();
        // Wraps past the last child, so with 3 children and child 2 displayed, the next index is
        // 0.
        int nextIndex = (displayedChild + 1) % viewAnimator.getChildCount();
        View next = viewAnimator.getChildAt(nextIndex);

        FlipDirection dir = direction;
        // When the flip wraps back to the first child, the direction is reversed so the motion
        // runs the other way. With a single child both indices are 0, and the direction is kept.
        if (nextIndex < displayedChild) {
            dir = dir.getOpposite();
        }

        Animation[] flipAnimations = createFlipAnimations(nextView, next, dir, duration, null);
        viewAnimator.setOutAnimation(flipAnimations[0]);
        viewAnimator.setInAnimation(flipAnimations[1]);
        viewAnimator.showNext();
    }


    public enum FlipDirection {
        LEFT_RIGHT, RIGHT_LEFT, TOP_BOTTOM, BOTTOM_TOP;

        /**
         * The start angle always has the opposite sign to getEndDegrees. The default of 0 is never
         * returned for any of the four constants.
         */
        public float getStartDegrees() {
            float degree = 0;

            switch (this) {
                case LEFT_RIGHT:
                    degree = 90;
                    break;
                case RIGHT_LEFT:
                    degree = -90;
                    break;
                case TOP_BOTTOM:
                    degree = 90;
                    break;
                case BOTTOM_TOP:
                    degree = -90;
                    break;
            }
            return degree;
        }

        public float getEndDegrees() {
            float degree = 0;

            switch (this) {
                case LEFT_RIGHT:
                    degree = -90;
                    break;
                case RIGHT_LEFT:
                    degree = 90;
                    break;
                case TOP_BOTTOM:
                    degree = -90;
                    break;
                case BOTTOM_TOP:
                    degree = 90;
                    break;
            }
            return degree;
        }

        /**
         * Always 0. It is the start angle of the outgoing rotation.
         */
        public float getPivotX() {
            float pivotx = 0;
            return pivotx;
        }

        /**
         * Always 0. It is the end angle of the incoming rotation.
         */
        public float getPivotY() {
            float pivoty = 0;
            return pivoty;
        }

        /**
         * @return the opposite direction
         */
        public FlipDirection getOpposite() {
            // Each of the four constants maps to its mirror, so the null default is never
            // returned.
            FlipDirection oppositeDirection = null;
            switch (this) {
                case LEFT_RIGHT:
                    oppositeDirection = RIGHT_LEFT;
                    break;
                case RIGHT_LEFT:
                    oppositeDirection = LEFT_RIGHT;
                    break;
                case TOP_BOTTOM:
                    oppositeDirection = BOTTOM_TOP;
                    break;
                case BOTTOM_TOP:
                    oppositeDirection = TOP_BOTTOM;
                    break;
            }
            return oppositeDirection;
        }
    }


}
