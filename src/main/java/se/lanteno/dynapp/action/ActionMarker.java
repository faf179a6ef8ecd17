package se.lanteno.dynapp.action;

/**
 * Marker interface for action handlers.
 */
public interface ActionMarker {
}
