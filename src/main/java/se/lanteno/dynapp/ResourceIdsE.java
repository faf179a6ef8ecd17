package se.lanteno.dynapp;

/**
 * Default height of a menu tile background.
 */
public final class ResourceIdsE {
    public static final int ICON_ID = R.dimen.tile_icon_size;
}
