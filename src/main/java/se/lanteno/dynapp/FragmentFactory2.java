/*
 * Contract for building a Fragment from an Action and reporting its ScreenMode.
 */
package se.lanteno.dynapp;

import androidx.fragment.app.Fragment;

public interface FragmentFactory2 {
    Fragment createFragment(Action action);

    ScreenMode getMode();
}
