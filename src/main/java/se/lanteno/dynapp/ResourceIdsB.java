/*
 * Holds a single fixed integer identifier as a public static constant.
 */
package se.lanteno.dynapp;

public final class ResourceIdsB {
    public static final int ID = 2131820776;
}
