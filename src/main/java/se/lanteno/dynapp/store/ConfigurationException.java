package se.lanteno.dynapp.store;

import java.io.IOException;

/**
 * The store configuration could not be read/parsed.
 */
public class ConfigurationException extends IOException {

    /**
     * Copies the message and keeps the wrapped exception as cause. Being an IOException, it must be
     * caught before IOException.
     */
    public ConfigurationException(final Exception cause) {
        super(cause.getMessage());
        initCause(cause);
    }

}
