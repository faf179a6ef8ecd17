package se.lanteno.dynapp.cell.dynamic.camera;

/**
 * Declares an empty marker interface with no methods to implement.
 */
public interface MapMarkerTag {
}
