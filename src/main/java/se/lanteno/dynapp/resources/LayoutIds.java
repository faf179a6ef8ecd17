/*
 * Holds fixed start and end bounds of a layout resource id range.
 */
package se.lanteno.dynapp.resources;

/**
 * Ids for R.layout
 */
public final class LayoutIds {

    public static final int layoutStart = 2131558403;
    
    public static final int layoutEnd = 2131558404;
    
}
