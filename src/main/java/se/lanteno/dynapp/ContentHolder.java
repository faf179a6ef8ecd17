package se.lanteno.dynapp;

/**
 * Loads content for a screen: getContent runs off the main thread, reset before it and
 * setContent with its result on the main thread.
 */
public abstract class ContentHolder<T> {

    public abstract T getContent();

    public abstract void setContent(T content);

    /**
     * Called on the main thread before the content is loaded.
     */
    public void reset() {
    }

    /**
     * Whether the progress indicator is shown while loading.
     */
    public boolean isReady() {
        return true;
    }
}
