/*
 * Extends the UI builder with map, places and place-detail views, added through addView after the
 * base registries are filled.
 */
package se.lanteno.dynapp;

import se.lanteno.dynapp.view.SelectionMapFragment;
import se.lanteno.dynapp.view.MapFragment.MapFragmentFactory;
import se.lanteno.dynapp.view.ToggleFragment.ToggleFragmentFactory;

public class MapsUIBuilder extends DynappUIBuilder
{
    public MapsUIBuilder()
    {
        addView("view-map", new SelectionMapFragment.DetailFactory());
        addView("view-places", new ToggleFragmentFactory());
        addView("view-placedetail", new MapFragmentFactory());
    }
}
