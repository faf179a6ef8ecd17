/*
 * Configures the shared menu fragment for grid display by returning grid layout ids and the lookup
 * keys that the MenuFragment superclass requests. The nested Creator builds instances for MASTER
 * mode and attaches the launching Action through BaseContentFragment.withAction.
 */
package se.lanteno.dynapp.menu;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.view.BaseContentFragment;

public class GridMenuFragment extends MenuFragment {

    /**
     * Factory used where a FragmentFactory2 is expected; the mode it reports is always MASTER.
     */
    public static class Creator implements FragmentFactory2 {

        @Override
        public ScreenMode getMode() {
            return ScreenMode.MASTER;
        }

        @Override
        public GridMenuFragment createFragment(Action action) {
            GridMenuFragment fragment = new GridMenuFragment();
            BaseContentFragment.withAction(fragment, action);
            return fragment;
        }

    }

    @Override
    protected int getItemLayoutRes() {
        return LayoutIds.GRID_MENU_ITEM;
    }

    @Override
    protected int getListLayoutRes() {
        return LayoutIds.GRID_MENU;
    }

    @Override
    protected String getTitleKey() {
        // The title key and the title-field key return the same string, so both lookups read the
        // same entry.
        return "gridTitle";
    }

    @Override
    protected String getTitleFieldKey() {
        return "gridTitle";
    }

    @Override
    protected String getBackgroundKey() {
        return "gridBackground";
    }

    @Override
    protected String getSubtitleKey() {
        // The secondary subtitle key repeats this value, so both subtitles come from
        // "gridSubtitle".
        return "gridSubtitle";
    }

    @Override
    protected String getSecondarySubtitleKey() {
        return "gridSubtitle";
    }

    @Override
    protected String getTileStyleKey() {
        return "tile";
    }

}
