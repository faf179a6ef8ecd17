package se.lanteno.dynapp.view;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ScreenMode;

public class EmptyStateFragment extends BaseContentFragment {

    /**
     * Builds a "view-empty" action with the given affinity and wraps it in a new fragment.
     */
    public static final EmptyStateFragment newInstance(ScreenMode affinity) {
        Action.ActionBuilder b = new Action.ActionBuilder();
        b.setAction("view-empty");
        b.setAffinity(affinity);
        
        Action a = b.build(null);
        return BaseContentFragment.withAction(new EmptyStateFragment(), a);
    }

    @Override
    protected String getBackgroundName() {
        // Uses the detail background whatever the affinity.
        return "backgroundDetail";
    }
}
