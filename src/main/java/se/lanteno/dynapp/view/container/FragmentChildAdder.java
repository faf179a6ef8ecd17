/*
 * Adds a fragment as a child view. It creates a FrameLayout container with an id generated once in
 * the constructor, adds that container to the parent with the given params, and commits a replace
 * transaction that puts the fragment into it. When no tag is given, a random UUID is used, so such
 * a fragment cannot be found again by a known tag.
 */
package se.lanteno.dynapp.view.container;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.UUID;

import se.lanteno.dynapp.util.UrlUtils;

public class FragmentChildAdder implements ChildAdder {
    private final FragmentManager fragmentManager;
    private final Fragment fragment;
    private final String tag;
    private int layoutId;

    public FragmentChildAdder(FragmentManager fragmentManager, Fragment fragment, String tag) {
        this.fragmentManager = fragmentManager;
        this.fragment = fragment;
        this.tag = tag != null ? tag : UUID.randomUUID().toString();
        layoutId = UrlUtils.generateViewId();
    }

    @Override
    public void addTo(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
        FrameLayout fragmentContainer = new FrameLayout(parent.getContext());
        fragmentContainer.setLayoutParams(layoutParams);
        // The transaction finds its container by this id, so the id must be set and the container
        // attached before replace is called.
        fragmentContainer.setId(layoutId);
        parent.addView(fragmentContainer);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(fragmentContainer.getId(), fragment, tag);
        // commit schedules the transaction; the fragment is attached later, when the fragment
        // manager runs its pending work.
        transaction.commit();
    }
}
