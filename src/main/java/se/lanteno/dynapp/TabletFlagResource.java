package se.lanteno.dynapp;

/**
 * Boolean resource that is true on large screens (values-sw600dp).
 */
public final class TabletFlagResource {
    public static final int is_tablet = R.bool.is_tablet;
}
