/*
 * Declares the two refresh modes, ALWAYS and LOCALE, with no attached behaviour.
 */
package se.lanteno.dynapp.store;

public enum RefreshMode {
    ALWAYS,
    LOCALE;
}
