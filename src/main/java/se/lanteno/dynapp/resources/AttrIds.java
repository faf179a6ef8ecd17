/*
 * Holds fixed integer bounds marking a range of attribute resource ids.
 */
package se.lanteno.dynapp.resources;

/**
 * Ids for R.attr
 */
public final class AttrIds {
    
    public static final int attrStart = 2130771998;
    
    public static final int attrEnd = 2130772006;

}
