/*
 * Adds an already created view to a parent, setting the given layout params first so the parent
 * lays out the view with them.
 */
package se.lanteno.dynapp.view.container;

import android.view.View;
import android.view.ViewGroup;

public class ViewChildAdder implements ChildAdder {
    private View view;

    public ViewChildAdder(View view) {
        this.view = view;
    }

    @Override
    public void addTo(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
        view.setLayoutParams(layoutParams);
        parent.addView(view);
    }
}
