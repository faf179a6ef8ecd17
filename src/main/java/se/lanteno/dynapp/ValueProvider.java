/*
 * Supplies a string value on demand through its single getter method.
 */
package se.lanteno.dynapp;

public interface ValueProvider {
    public String getValue();
}
