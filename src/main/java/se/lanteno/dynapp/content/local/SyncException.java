/*
 * A checked exception that carries only a descriptive message.
 */
package se.lanteno.dynapp.content.local;

public class SyncException extends Exception {
    public SyncException(String message) {
        super(message);
    }
}
