package se.lanteno.dynapp.cell.dynamic.camera;

/**
 * Marker interface implemented by the plain text cell views.
 */
public interface MeasureMarker
{
}
