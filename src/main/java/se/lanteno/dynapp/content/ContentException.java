package se.lanteno.dynapp.content;

/**
 * An exception for errors while loading content.
 */
public class ContentException extends Exception {

    public ContentException() {
    }

    public ContentException(String message) {
        super(message);
    }

    /**
     * Keeps the cause in the chain for logging.
     */
    public ContentException(Exception e) {
        super(e);

    }
}
