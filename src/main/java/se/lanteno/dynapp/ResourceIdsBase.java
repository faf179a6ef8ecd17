package se.lanteno.dynapp;

/**
 * Theme attribute holding the action bar height.
 */
public final class ResourceIdsBase {
    public static final int LAYOUT_ID = R.attr.actionBarSize;
}
