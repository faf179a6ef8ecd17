package se.lanteno.dynapp.factory;

import android.content.Context;

import se.lanteno.dynapp.ResourceLoader;

/**
 * Implementation of the ContextFactory interface that returns a resource loader
 * on the given context.
 */
public class DefaultContextFactory implements ContextFactory {

    @Override
    public ResourceLoader create(Context context) {
        // Returns a fresh loader on every call; nothing is cached between contexts.
        return new ResourceLoader(context);
    }

}
