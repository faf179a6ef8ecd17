/*
 * FrameLayout with two full-size inner frames: the default subviews, shown first, and the toggled
 * subviews, GONE at first. toggle animates from whichever frame is showing to the other, using a
 * transition looked up by animationType. It then flips the toggled flag and tells every listener
 * the new state. The constructor creates both frames, so the getters return non-null frames from
 * the start.
 */
package se.lanteno.dynapp.cell.dynamic.layouts;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.HashSet;
import java.util.Set;

import se.lanteno.dynapp.transition.Transitions;

public class ToggleContainer extends FrameLayout {

    /**
     * false means the default frame is the one showing; true means the toggled frame is.
     */
    private boolean toggled;
    private FrameLayout subviewContainer;
    private FrameLayout toggledContainer;
    /**
     * Being a HashSet, adding the same listener twice registers it once, and notification order is
     * not fixed.
     */
    private final Set<ToggleListener> listeners = new HashSet<>();
    private String animationType;

    public ToggleContainer(Context context) {
        super(context);

        buildChildren();
    }

    private void buildChildren() {
        // Container with default subviews
        subviewContainer = new FrameLayout(getContext());
        subviewContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.addView(subviewContainer);

        // Container with toggled subviews
        toggledContainer = new FrameLayout(getContext());
        toggledContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The toggled frame starts hidden, so that only the default subviews are shown at first.
        toggledContainer.setVisibility(GONE);

        this.addView(toggledContainer);
    }

    private void notifyListeners() {
        for (ToggleListener listener : this.listeners) {
            listener.onToggled(this.toggled);
        }
    }

    public void addListener(ToggleListener listener) {
        this.listeners.add(listener);
    }

    public boolean isToggled() {
        return this.toggled;
    }

    public void removeListener(ToggleListener listener) {
        this.listeners.remove(listener);
    }

    public void toggle() {
        // The direction follows the current flag, and reverse is false in both branches. For
        // example, the first call animates default to toggled, sets toggled to true and notifies
        // listeners with true.
        if (this.toggled) {
            Transitions.INSTANCE.getTransition(this.animationType).animate(this.toggledContainer, this.subviewContainer, false);
        } else {
            Transitions.INSTANCE.getTransition(this.animationType).animate(this.subviewContainer, this.toggledContainer, false);
        }

        // The flag flips after the transition is started, so listeners and isToggled see the new
        // state.
        this.toggled = !this.toggled;

        this.notifyListeners();
    }

    public FrameLayout getSubviewContainer() {
        return subviewContainer;
    }

    public FrameLayout getToggledContainer() {
        return toggledContainer;
    }

    public interface ToggleListener {
        void onToggled(boolean toggled);
    }

    /**
     * Null unless the config set an "animation" name; the value is passed to
     * Transitions.getTransition as it is.
     */
    public void setAnimationType(String animationType) {
        this.animationType = animationType;
    }
}
