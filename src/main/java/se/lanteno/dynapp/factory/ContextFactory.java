package se.lanteno.dynapp.factory;

import android.content.Context;

import se.lanteno.dynapp.ResourceLoader;

/**
 * Creates a resource loader for a given context.
 */
public interface ContextFactory {
    /**
     * Builds the resource loader that will work against the given context.
     */
    ResourceLoader create(Context context);
}
