package se.lanteno.dynapp;

import se.lanteno.dynapp.view.DetailFactory;
import se.lanteno.dynapp.view.MapFragmentFactory;
import se.lanteno.dynapp.view.ToggleFragmentFactory;

public class MapsUIBuilder extends DynappUIBuilder
{
    /**
     * Adds the map views after the base registrations. Using an existing name would replace that
     * entry through addView.
     */
    public MapsUIBuilder()
    {
        addView("view-map", new DetailFactory());
        addView("view-places", new ToggleFragmentFactory());
        addView("view-placedetail", new MapFragmentFactory());
    }
}
