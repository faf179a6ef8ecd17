package se.lanteno.dynapp.view;

/**
 * Implemented by elements that can be refreshed.
 */
public interface Refreshable {
    /**
     * No arguments, so implementations hold whatever state they reload.
     */
    void refresh();
}
