package se.lanteno.dynapp;

import android.content.Context;

import java.util.Set;

/**
 * Handles actions by name. isActionVisible runs the action and tells whether it was handled.
 */
public interface ActionFilter {

    /**
     * Runs the action.
     *
     * @return true if the action was handled
     */
    boolean isActionVisible(Context context, Action action);

    /**
     * The action names this handler answers to.
     */
    Set<String> getActionNames();

    boolean canHandle(Context context, String actionName);
}
