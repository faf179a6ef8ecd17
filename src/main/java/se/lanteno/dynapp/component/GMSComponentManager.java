/*
 * Registry that adds LocationFactory, DialogCameraFactory and MeasureComponentFactory after the
 * defaults registered by the superclass constructor; a matching name would replace a default.
 */
package se.lanteno.dynapp.component;

import se.lanteno.dynapp.component.location.LocationComponent.LocationFactory;
import se.lanteno.dynapp.component.measure.MeasureComponent.MeasureComponentFactory;
import se.lanteno.dynapp.component.media.camera.DialogCameraComponent.DialogCameraFactory;

public class GMSComponentManager extends ComponentRegistry {
    public GMSComponentManager() {
        register(new LocationFactory());
        register(new DialogCameraFactory());
        register(new MeasureComponentFactory());
    }
}
