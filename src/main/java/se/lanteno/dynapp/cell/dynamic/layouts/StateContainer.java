/*
 * FrameLayout that keeps one full-size child frame per named state and shows one state at a time.
 * The "subviews" frame starts visible, and every key from the config gets its own frame that
 * starts GONE. showSubview switches states by running a named transition from Transitions between
 * the current frame and the target frame. The transition name is chosen in this order: the fixed
 * animationType if one is set; else the first from/to rule matching the current and new key; else
 * the rule flagged default; else "empty". currentKey records the visible state, so the animation
 * settings only affect later calls.
 */
package se.lanteno.dynapp.cell.dynamic.layouts;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.transition.Transitions;

public class StateContainer extends FrameLayout {

    /**
     * Maps each state key to its frame. If a config key equals "subviews", put replaces the first
     * entry in the map, yet both frames remain children.
     */
    private Map<String, FrameLayout> containers = new HashMap<>();
    private String currentKey;
    private String animationType;
    private ArrayList<AnimationConfig> animations = new ArrayList<>();
    /**
     * When more than one rule is flagged default, the last one read wins.
     */
    private AnimationConfig defaultAnimation;

    private static class AnimationConfig {
        private String from;
        private String to;
        private boolean reverse;
        private String animation;

        AnimationConfig(String from, String to, boolean reverse, String animation) {
            this.from = from;
            this.to = to;
            this.reverse = reverse;
            this.animation = animation;
        }
    }

    public StateContainer(Context context, AnimatedCellConfig attributes) {
        super(context);

        createContainers(attributes);
    }

    /**
     * Unknown keys fall back to the "subviews" frame. For example, from "subviews",
     * showSubview("foo") with no "foo" frame finds the same frame twice and returns without
     * changing currentKey.
     */
    private FrameLayout getContainer(String key) {
        FrameLayout result = this.containers.get(key);

        return result == null ? this.getSubviewsContainer() : result;
    }

    private void createContainers(AnimatedCellConfig attributes) {
        // The starting state is "subviews", matching the only frame that is not GONE.
        currentKey = "subviews";

        FrameLayout container = new FrameLayout(getContext());
        container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        containers.put("subviews", container);
        this.addView(container);

        for (String key : attributes.getSubviewKeys()) {
            container = new FrameLayout(getContext());
            container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            container.setVisibility(View.GONE);

            containers.put(key, container);
            this.addView(container);
        }
    }

    /**
     * The spinner is tinted with the layout's "color" theme name, or "tint". It goes into the
     * "loadingsubviews" frame only if the config declared that key; otherwise nothing is added.
     */
    public void addLoadingIndicator(ThemeManager themeManager, JSONObject layout) {
        ProgressBar progress = new ProgressBar(this.getContext());
        final String color = layout != null ? layout.optString("color", "tint") : "tint";
        progress.getIndeterminateDrawable().setColorFilter(themeManager.getColor(color), PorterDuff.Mode.SRC_IN);

        FrameLayout container = this.getLoadingSubviewsContainer();
        if (container != null) {
            container.addView(progress, -1);
        }
    }

    public FrameLayout findContainer(String key) {
        return this.containers.get(key);
    }

    public void showSubview(String key) {
        // A null key, or the key already shown, does nothing.
        if (key != null && !key.equals(this.currentKey)) {

            if (this.currentKey == null) {
                this.getContainer(key).setVisibility(View.VISIBLE);
                return;
            }

            FrameLayout view1 = this.getContainer(this.currentKey);
            FrameLayout view2 = this.getContainer(key);

            if (view1 == view2) return;

            // A non-null animationType skips the rule lookup, and reverse then stays false.
            String usedAnimation = animationType;
            boolean usedReverse = false;

            if (usedAnimation == null) {
                for (AnimationConfig animationConfig : this.animations) {
                    // Rules are checked in the order they were read, and the first match wins. For
                    // example, with rules a→b "fade" and a→b "slide", going from a to b uses
                    // "fade".
                    if (this.currentKey.equals(animationConfig.from) && key.equals(animationConfig.to)) {
                        usedAnimation = animationConfig.animation;
                        usedReverse = animationConfig.reverse;
                        break;
                    }
                }

                if (usedAnimation == null && this.defaultAnimation != null) {
                    usedAnimation = this.defaultAnimation.animation;
                    usedReverse = this.defaultAnimation.reverse;
                }
            }

            if (usedAnimation == null) usedAnimation = "empty";

            // currentKey moves to the new state before the transition starts, so the state is
            // current even while the animation runs.
            this.currentKey = key;

            Transitions.INSTANCE.getTransition(usedAnimation).animate(view1, view2, usedReverse);
        }
    }

    public FrameLayout getLoadingSubviewsContainer() {
        return this.findContainer("loadingsubviews");
    }

    public FrameLayout getSubviewsContainer() {
        return this.findContainer("subviews");
    }

    /**
     * Each call appends to the existing rules rather than replacing them. Entries that are not
     * objects are skipped.
     */
    public void setAnimationConfig(JSONArray js) {
        if (js != null) {
            for (int i = 0; i < js.length(); i++) {
                JSONObject current = js.optJSONObject(i);
                if (current != null) {
                    // optString without a default yields "" for a missing key. A rule without
                    // "from" therefore matches only a current key of "".
                    AnimationConfig config = new AnimationConfig(
                            current.optString("from"),
                            current.optString("to"),
                            current.optBoolean("reverse", false),
                            current.optString("animation")
                    );

                    // A default rule is still added to the list, so it can also match its own
                    // from/to pair.
                    if (current.optBoolean("default", false))
                        this.defaultAnimation = config;

                    this.animations.add(config);
                }
            }
        }
    }

    /**
     * A non-null name overrides all rules in showSubview. Setting it back to null re-enables rule
     * lookup.
     */
    public void setAnimationType(String name) {
        this.animationType = name;
    }
}
