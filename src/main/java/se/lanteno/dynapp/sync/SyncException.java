/*
 * Checked exception for sync failures that carries only a message.
 */
package se.lanteno.dynapp.sync;

public class SyncException extends Exception {

    public SyncException(String message) {
        super(message);
    }

}
