/*
 * Two separate boolean tests on an Action: accept and reject.
 */
package se.lanteno.dynapp;

public interface ItemFilter
{
    boolean accept(Action action);

    boolean reject(Action action);
}
