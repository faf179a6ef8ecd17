/*
 * Receives each published event whose topic matches a subscribed pattern.
 */
package se.lanteno.dynapp.event;

public interface Subscriber {
    void onEvent(Event event);
}
