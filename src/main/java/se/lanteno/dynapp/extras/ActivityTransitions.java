/*
 * Maps transition names such as "fromleft" to pairs of animation resources and applies them to an
 * Activity through overridePendingTransition. Two static maps are filled once in the static
 * initializer and only read afterwards: one holds the forward pairs and the other the "back"
 * pairs. applyExit prefers the back pair and falls back to the forward pair that applyEnter uses.
 * Callers go through the single shared instance.
 */
package se.lanteno.dynapp.extras;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;

import kotlin.Pair;

import se.lanteno.dynapp.AnimationRes;

/**
 * Utility class for applying named activity transitions.
 */
public final class ActivityTransitions {

    /**
     * Key to (incoming, outgoing) animation resource pair used when moving forward to an activity;
     * every key, crossfade included, has an entry here.
     */
    private static final HashMap<String, Pair<Integer, Integer>> enterAnimations =
            new HashMap<String, Pair<Integer, Integer>>();
    /**
     * Back-navigation pairs; crossfade has no entry here, so its exit falls back to the enter
     * pair.
     */
    private static final HashMap<String, Pair<Integer, Integer>> exitAnimations =
            new HashMap<String, Pair<Integer, Integer>>();

    public static final ActivityTransitions instance = new ActivityTransitions();

    static {
        enterAnimations.put("crossfade", new Pair<Integer, Integer>(AnimationRes.crossfadeIn,
                AnimationRes.crossfadeOut));

        enterAnimations.put("fromleft", new Pair<Integer, Integer>(AnimationRes.fromLeftIn,
                AnimationRes.fromLeftOut));
        exitAnimations.put("fromleft", new Pair<Integer, Integer>(AnimationRes.fromLeftBackIn,
                AnimationRes.fromLeftBackOut));

        enterAnimations.put("fromright", new Pair<Integer, Integer>(AnimationRes.fromRightIn,
                AnimationRes.fromRightOut));
        exitAnimations.put("fromright", new Pair<Integer, Integer>(AnimationRes.fromRightBackIn,
                AnimationRes.fromRightBackOut));

        enterAnimations.put("fromtop", new Pair<Integer, Integer>(AnimationRes.fromTopIn,
                AnimationRes.fromTopOut));
        exitAnimations.put("fromtop", new Pair<Integer, Integer>(AnimationRes.fromTopBackIn,
                AnimationRes.fromTopBackOut));

        enterAnimations.put("frombottom", new Pair<Integer, Integer>(AnimationRes.fromBottomIn,
                AnimationRes.fromBottomOut));
        exitAnimations.put("frombottom", new Pair<Integer, Integer>(AnimationRes.fromBottomBackIn,
                AnimationRes.fromBottomBackOut));
    }

    /**
     * Private, so the shared instance field is the only instance created.
     */
    private ActivityTransitions() {
    }

    /**
     * Apply the exit animation, or the enter animation if no exit animation is known for the key.
     *
     * @param animation the animation to apply
     * @param context   the context from an activity
     */
    public final void applyExit(String animation, Context context) {
        // A context that is not an Activity, or a null one, makes the call do nothing, because
        // overridePendingTransition exists only on Activity.
        if (context instanceof Activity) {
            Pair<Integer, Integer> actAnimation = exitAnimations.get(animation);
            if (actAnimation != null) {
                ((Activity) context).overridePendingTransition(
                        actAnimation.getFirst(), actAnimation.getSecond());
            } else {
                // Example: "crossfade" has no exit pair, so crossfadeIn and crossfadeOut are
                // applied; a key found in neither map does nothing.
                applyEnter(animation, context);
            }
        }
    }

    /**
     * Apply the animation; unknown animation keys are ignored.
     *
     * @param animation the animation to apply
     * @param context   the context from an activity
     */
    public final void applyEnter(String animation, Context context) {
        if (context instanceof Activity) {
            // The pair's first value animates the incoming activity and the second the outgoing
            // one, matching the argument order of overridePendingTransition.
            Pair<Integer, Integer> actAnimation = enterAnimations.get(animation);
            if (actAnimation != null) {
                ((Activity) context).overridePendingTransition(
                        actAnimation.getFirst(), actAnimation.getSecond());
            }
        }
    }

}
