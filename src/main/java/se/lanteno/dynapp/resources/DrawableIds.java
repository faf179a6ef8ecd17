/*
 * Holds fixed bounds of a drawable resource id range, plus one drawable's generated id.
 */
package se.lanteno.dynapp.resources;

import se.lanteno.dynapp.R;

/**
 * Ids for R.drawable
 */
public final class DrawableIds {

    public static final int drawableStart = 2131230882;
    
    public static final int drawableEnd = 2131230904;
    public static final int mapPin = R.drawable.map_pin;
}
