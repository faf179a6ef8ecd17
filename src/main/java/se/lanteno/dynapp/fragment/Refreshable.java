package se.lanteno.dynapp.fragment;

/**
 * Marks a Fragment as refreshable.
 *
 */

public interface Refreshable {

    /**
     * Refreshes the content.
     */
    void refresh2();

}
