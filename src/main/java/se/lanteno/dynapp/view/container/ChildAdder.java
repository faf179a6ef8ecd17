/*
 * A strategy for inserting one child into a parent with the given layout params.
 */
package se.lanteno.dynapp.view.container;

import android.view.ViewGroup;

public interface ChildAdder {
    void addTo(ViewGroup parent, ViewGroup.LayoutParams layoutParams);
}
