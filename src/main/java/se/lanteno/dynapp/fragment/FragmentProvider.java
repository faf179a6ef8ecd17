package se.lanteno.dynapp.fragment;

import androidx.fragment.app.Fragment;

/**
 * Provides a Fragment.
 *
 *
 */

public interface FragmentProvider {

    /**
     * Get the Fragment
     * @return the Fragment
     */
    Fragment getFragment();

}
