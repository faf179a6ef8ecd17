/*
 * Declares no-argument start and stop calls for implementing components.
 */
package se.lanteno.dynapp.event;

public interface Startable {
    void start();
    void stop();
}
