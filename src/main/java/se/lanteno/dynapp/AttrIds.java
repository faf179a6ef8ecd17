/*
 * Holds a zero default and a one-element array of attribute identifiers.
 */
package se.lanteno.dynapp;

public final class AttrIds {
    public static final int DEFAULT = 0;
    public static final int[] STYLEABLE_IDS = {
        2130968827,
        };
}
