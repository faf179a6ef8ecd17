/*
 * Checked exception for an action that cannot be routed to a component or a component that cannot
 * be obtained.
 */
package se.lanteno.dynapp.component;

public class ComponentException extends Exception {
    public ComponentException(String message) {
        super(message);
    }
}
