package se.lanteno.dynapp.event;

/**
 * Describes visibility for an event.
 */
public enum Scope {
    /**
     * Scene scoped = only visible within current activity / fragment.
     */
    SCENE,
    /**
     * Application scoped events are visible application wide.
     */
    APPLICATION
}
