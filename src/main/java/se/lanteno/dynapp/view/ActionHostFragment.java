/*
 * Shows a dialog whose one child fragment is built from an Action by the activity's action
 * handler. The child sits in a container that resizes to each width and height pair published on
 * the activity-scoped ResultViewModel. The action travels in the arguments bundle written by the
 * nested factory and read back in onCreate. onCreateView then adds the child unless one with the
 * fixed tag already exists. A locale listener is recorded under a per-instance random tag in
 * onCreate and removed with that same tag in onDestroy, and each locale change rebuilds the child.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.util.UUID;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.FragmentFactory;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.LocaleListener;
import se.lanteno.dynapp.ResourceIdsB;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.dialogs.ResultViewModel;

/**
 * Dialog that hosts the fragment created for its action and follows the size reported
 * through {@link ResultViewModel}.
 */
public class ActionHostFragment extends DialogFragment implements LocaleListener {
    /**
     * Tag that onCreateView looks up to tell whether a child from an earlier instance is already
     * in the child fragment manager.
     */
    private final String fragmentTag = "actionHostChild";
    /**
     * Random for each instance, so this dialog's listener entry can be removed in onDestroy
     * without touching entries of other instances.
     */
    private final String listenerTag = UUID.randomUUID().toString();
    private Action action;
    private FrameLayout container;

    private void showFragment() {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = ActionHandlerProvider.getActionHandler(getActivity()).createFragment(action);
        FragmentTransaction ft = fm.beginTransaction();
        // When the handler yields no fragment, the transaction is committed empty and any current
        // child stays in place.
        if (fragment != null) {
            ft.replace(ViewIds.actionContainer, fragment, fragmentTag);
        }
        ft.commit();
    }

    @Override
    public void onLocaleChanged(String locale) {
        // Recreate the hosted fragment
        showFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResultViewModel model = new ViewModelProvider(getActivity()).get(ResultViewModel.class);
        // Follow the contents size of the target fragment
        model.getResults().observe(this, new Observer<Integer[]>() {
            @Override
            public void onChanged(Integer[] size) {
                // size[0] is the width and size[1] the height in layout parameter pixels, so a
                // pair of 300 and 200 makes the container 300 by 200.
                ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                layoutParams.width = size[0];
                layoutParams.height = size[1];
                container.setLayoutParams(layoutParams);
            }
        });
        setStyle(1, ResourceIdsB.ID);
        ResourceLoader.recordSyncFile(getActivity(), this, listenerTag);
        action = getArguments().getParcelable("action");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is attached to the parent, and only the inner container is kept,
        // which is also the view returned.
        this.container = (FrameLayout)inflater.inflate(LayoutIds.actionHostLayout, container, true)
                .findViewById(ViewIds.actionContainer);
        FragmentManager fm = getChildFragmentManager();
        Fragment existingFragment = fm.findFragmentByTag(fragmentTag);
        // A restored dialog already holds its tagged child, so a second one is not added on top of
        // it.
        if (existingFragment == null) {
            showFragment();
        }
        return this.container;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ResourceLoader.removeSyncEntry(getActivity(), listenerTag);
    }

    public static class ActionHostFragmentFactory implements FragmentFactory {
        @Override
        public ActionHostFragment createFragment(Action action) {
            ActionHostFragment fragment = new ActionHostFragment();
            Bundle args = new Bundle();
            args.putParcelable("action", action);
            fragment.setArguments(args);
            return fragment;
        }
    }
}
