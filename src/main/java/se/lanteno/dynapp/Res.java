package se.lanteno.dynapp;

/**
 * Resource ids grouped by type.
 */
public final class Res {

    public static final class Id {
        public static final int content = R.id.contentContainer;
        public static final int mapContainer = R.id.mapContainer;
    }

    public static final class Layout {
        public static final int map = R.layout.map;
    }
}
