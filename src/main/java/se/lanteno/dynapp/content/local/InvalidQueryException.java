package se.lanteno.dynapp.content.local;

/**
 * An exception for queries to the local content that could not be parsed.
 */
public class InvalidQueryException extends Exception {
    /**
     * Raised by QueryParser for empty or unparsable query URIs.
     */
    public InvalidQueryException(String message) {
        super(message);
    }
}
