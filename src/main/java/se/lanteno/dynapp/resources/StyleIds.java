/*
 * Holds fixed start and end bounds of a style resource id range.
 */
package se.lanteno.dynapp.resources;

/**
 * Ids for R.style
 */
public final class StyleIds {
    public static final int styleStart = 2131820821;

    public static final int styleEnd = 2131821261;
}
