package se.lanteno.dynapp;

import androidx.fragment.app.DialogFragment;

/**
 * Creates the dialog fragment for a dialog action (the dialog counterpart of FragmentFactory2).
 */
public interface FragmentFactory {
    DialogFragment createFragment(Action action);
}
