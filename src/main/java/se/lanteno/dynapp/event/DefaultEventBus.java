package se.lanteno.dynapp.event;

/**
 * The standard event bus implementation.
 */
public class DefaultEventBus extends AbstractEventBus {}
