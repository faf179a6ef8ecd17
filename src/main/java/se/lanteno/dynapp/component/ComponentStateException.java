/*
 * Checked exception that carries only a message.
 */
package se.lanteno.dynapp.component;

public class ComponentStateException extends Exception {
    public ComponentStateException(String message) {
        super(message);
    }
}
