/*
 * Content fragment that holds two child fragments in one container, a map view and a list view,
 * and switches which one is visible from an options-menu item. Both children are built from copies
 * of this fragment's action state, each with its own action name, contained affinity and this
 * state as parent. detailShown tracks the visible child and also picks which menu layout is
 * inflated. Toggling flips it, swaps show and hide in one faded transaction and invalidates the
 * menu so it is inflated again to match.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.resources.IdRes;
import se.lanteno.dynapp.resources.LayoutRes;
import se.lanteno.dynapp.resources.MenuRes;

/**
 * Toggles imagemap with list view.
 */
public class ToggleFragment extends BaseContentFragment {
    private SelectionMapFragment mapFragment;
    private SectionedListFragment listFragment;
    /**
     * True while the list is shown, and read back from the list child's hidden state after
     * recreation.
     */
    private boolean detailShown = false;
    private static final String MAP_TAG = "toggle-map";
    private static final String LIST_TAG = "toggle-list";

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Picks the menu layout from the current state. toggleFragment invalidates the menu, so
        // this runs again after each switch.
        int layoutId = detailShown ? MenuRes.layoutStart : MenuRes.layoutEnd;
        inflater.inflate(layoutId, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View currentView = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup layout = (ViewGroup)currentView.findViewById(IdRes.toggleContainerId);
        inflater.inflate(LayoutRes.toggleLayout, layout, true);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Both children are built on every call, even when restored ones replace them below.
        Action.ActionBuilder mapBuilder = new Action.ActionBuilder();
        mapBuilder.copyFrom(getActionState());
        mapBuilder.setAction("view-map");
        mapBuilder.setAffinity(ScreenMode.CONTAINED);
        mapBuilder.setParent(getActionState());
        Action mapAction = mapBuilder.build(getActivity());
        mapFragment = (SelectionMapFragment)ActionHandlerProvider.getActionHandler(getActivity()).createFragment(mapAction);

        Action.ActionBuilder listBuilder = new Action.ActionBuilder();
        listBuilder.copyFrom(getActionState());
        listBuilder.setAction("view-list");
        listBuilder.setAffinity(ScreenMode.CONTAINED);
        listBuilder.setParent(getActionState());
        Action listAction = listBuilder.build(getActivity());
        listFragment = (SectionedListFragment)ActionHandlerProvider.getActionHandler(getActivity()).createFragment(listAction);

        // Both children share one container; the list starts hidden, matching detailShown
        // being false.
        SelectionMapFragment restoredMap = (SelectionMapFragment)fm.findFragmentByTag(MAP_TAG);
        // After recreation the fragment manager already holds both tagged children. Those are
        // kept, the new instances are dropped, and detailShown is read back from the list's
        // visibility.
        if (restoredMap != null) {
            mapFragment = restoredMap;
            listFragment = (SectionedListFragment)fm.findFragmentByTag(LIST_TAG);
            detailShown = !listFragment.isHidden();
        } else {
            ft.add(IdRes.fragmentContainerId, mapFragment, MAP_TAG);
            ft.add(IdRes.fragmentContainerId, listFragment, LIST_TAG);
            ft.hide(listFragment);
        }
        // Committed in both branches, and in the restore branch the transaction is empty.
        ft.commit();

        setHasOptionsMenu(true);
        setupContainer(currentView);
        return currentView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (IdRes.toggleMenuItemId == item.getItemId()) {
            toggleFragment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Swaps which child is visible, and expects onCreateView to have set both child fields.
     */
    private void toggleFragment() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Enter and pop-exit fade in, exit and pop-enter fade out.
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_out, android.R.anim.fade_in);
        if (detailShown) {
            detailShown = false;
            ft.show(mapFragment);
            ft.hide(listFragment);
        } else {
            detailShown = true;
            ft.show(listFragment);
            ft.hide(mapFragment);
        }
        ft.commit();
        // Rebuilds the menu so onCreateOptionsMenu inflates the layout for the new state.
        getActivity().invalidateOptionsMenu();
    }

    public static class ToggleFragmentFactory implements FragmentFactory2 {
        @Override
        public ScreenMode getMode() {
            // Reports DETAIL as this factory's screen mode. The action is attached to each new
            // fragment through BaseContentFragment.withAction.
            return ScreenMode.DETAIL;
        }

        @Override
        public ToggleFragment createFragment(Action action) {
            ToggleFragment f = new ToggleFragment();
            BaseContentFragment.withAction(f, action);
            return f;
        }
    }
}
