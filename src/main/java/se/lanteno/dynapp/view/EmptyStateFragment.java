/*
 * Builds a placeholder content fragment that shows no content of its own and uses the
 * "backgroundDetail" background. The static newInstance builds a "view-empty" action with the
 * screen mode the caller passes in. The nested factory wraps whatever action it is given and
 * always reports the contained mode, whatever mode that action carries.
 */
package se.lanteno.dynapp.view;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.ScreenMode;

public class EmptyStateFragment extends BaseContentFragment {

    public static final EmptyStateFragment newInstance(ScreenMode affinity) {
        Action.ActionBuilder b = new Action.ActionBuilder();
        b.setAction("view-empty");
        b.setAffinity(affinity);
        
        Action a = b.build(null);
        return BaseContentFragment.withAction(new EmptyStateFragment(), a);
    }

    @Override
    protected String getBackgroundName() {
        return "backgroundDetail";
    }

    /**
     * Creates the empty placeholder that composite views (e.g. SplitFragment) ask for with
     * "view-empty".
     */
    public static class EmptyStateFragmentFactory implements FragmentFactory2 {
        @Override
        public ScreenMode getMode() {
            return ScreenMode.CONTAINED;
        }

        @Override
        public EmptyStateFragment createFragment(Action action) {
            return BaseContentFragment.withAction(new EmptyStateFragment(), action);
        }
    }
}
