package se.lanteno.dynapp;

/**
 * Animation resource ids: activity transitions, popups and the splash screen.
 */
public final class AnimationRes {
    public static final int SPLASH_EXIT = R.anim.splash_exit;
    public static final int crossfadeIn = R.anim.crossfade_in;
    public static final int crossfadeOut = R.anim.crossfade_out;
    public static final int enterAnimation = R.anim.popup_enter;
    public static final int exitAnimation = R.anim.popup_exit;
    public static final int fromBottomBackIn = R.anim.from_bottom_back_in;
    public static final int fromBottomBackOut = R.anim.from_bottom_back_out;
    public static final int fromBottomIn = R.anim.from_bottom_in;
    public static final int fromBottomOut = R.anim.from_bottom_out;
    public static final int fromLeftBackIn = R.anim.from_left_back_in;
    public static final int fromLeftBackOut = R.anim.from_left_back_out;
    public static final int fromLeftIn = R.anim.from_left_in;
    public static final int fromLeftOut = R.anim.from_left_out;
    public static final int fromRightBackIn = R.anim.from_right_back_in;
    public static final int fromRightBackOut = R.anim.from_right_back_out;
    public static final int fromRightIn = R.anim.from_right_in;
    public static final int fromRightOut = R.anim.from_right_out;
    public static final int fromTopBackIn = R.anim.from_top_back_in;
    public static final int fromTopBackOut = R.anim.from_top_back_out;
    public static final int fromTopIn = R.anim.from_top_in;
    public static final int fromTopOut = R.anim.from_top_out;
}
