/*
 * Declares a single boolean readiness query, isReady, for implementers to answer.
 */
package se.lanteno.dynapp;

public interface Checkable {
    
    public boolean isReady();
    
}
