package se.lanteno.dynapp.content;

/**
 * A specific exception for explaining why content was not loaded.
 */
public class ContentNotFoundException extends ContentException {

    /**
     * Thrown for absent content and for keys starting with "_".
     */
    public ContentNotFoundException() {
    }

    public ContentNotFoundException(String message) {
        super(message);
    }

    public ContentNotFoundException(Exception e) {
        super(e);

    }
}
