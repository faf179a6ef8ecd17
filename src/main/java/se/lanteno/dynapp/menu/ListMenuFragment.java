/*
 * Supplies the list variant of the menu fragment. Only the item and container layout ids are
 * overridden, so every other hook keeps MenuFragment's own behaviour. Its Creator builds instances
 * for MASTER mode and attaches the launching Action before returning them.
 */
package se.lanteno.dynapp.menu;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.view.BaseContentFragment;

public class ListMenuFragment extends MenuFragment {

    public static class Creator implements FragmentFactory2 {

        @Override
        public ScreenMode getMode() {
            return ScreenMode.MASTER;
        }

        @Override
        public ListMenuFragment createFragment(Action action) {
            ListMenuFragment fragment = new ListMenuFragment();
            BaseContentFragment.withAction(fragment, action);
            return fragment;
        }

    }

    @Override
    protected int getItemLayoutRes() {
        return LayoutIds.LIST_MENU_ITEM;
    }

    @Override
    protected int getListLayoutRes() {
        return LayoutIds.LIST_MENU;
    }

}
