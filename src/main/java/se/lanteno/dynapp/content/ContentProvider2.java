package se.lanteno.dynapp.content;

import android.net.Uri;

import java.io.IOException;

import se.lanteno.dynapp.LocaleListener;

/**
 * Loads content for Dynapp, such as JSON data, text and images.
 */
public interface ContentProvider2 {

    /**
     * Load an object.
     *
     * @param path the path or URL to load
     * @return the loaded instance
     * @throws IOException If something goes wrong
     */
    Object load(String path) throws IOException;

    /**
     * Resolve the URI for a specific path.
     *
     * @param path the path
     * @return the URI
     * @throws IOException if the URI cannot be resolved
     */
    Uri resolveUri(String path) throws IOException;

    /**
     * Returns true if the path exists.
     *
     * @param path the path
     * @return true if exists
     */
    boolean exists(String path);

    /**
     * Set the listener that is notified when the locale changes.
     *
     * @param listener the listener
     */
    void setListener(LocaleListener listener);

    /**
     * Release any resources that needs to be released.
     */
    void close();
}
