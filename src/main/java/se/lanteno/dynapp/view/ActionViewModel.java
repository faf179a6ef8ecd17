/*
 * Keeps one Action in a ViewModel so it outlives configuration changes of its owner.
 */
package se.lanteno.dynapp.view;

import androidx.lifecycle.ViewModel;

import se.lanteno.dynapp.Action;

public class ActionViewModel extends ViewModel {
    private Action action;

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }
}
