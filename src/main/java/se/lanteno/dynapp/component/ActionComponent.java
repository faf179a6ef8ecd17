/*
 * Contract for a component that handles an action and reports a boolean result.
 */
package se.lanteno.dynapp.component;

import android.content.Context;

import se.lanteno.dynapp.Action;

public interface ActionComponent {
    boolean handleAction(Context context, Action action);
}
