package se.lanteno.dynapp;

/**
 * Colour of an unchecked switch thumb.
 */
public final class ResourceIdsD {
    public static final int DIMEN_ID = R.color.switch_thumb_off;
}
