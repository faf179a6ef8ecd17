/*
 * Maps component names to factories and caches one instance per name, created lazily on first
 * request. The constructor registers the built-in factories; subclasses add more by calling
 * register from their own constructors, and a registration with an existing name replaces the
 * earlier factory. getComponent reads the cache and otherwise calls createComponent, which is
 * synchronized and checks the cache again, so concurrent first requests get a single instance.
 */
package se.lanteno.dynapp.component;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import se.lanteno.dynapp.component.alarm.AlarmComponent.AlarmFactory;
import se.lanteno.dynapp.component.geocoder.GeocoderComponent.GeocoderFactory;
import se.lanteno.dynapp.component.media.camera.PermissionCameraComponent.PermissionCameraFactory;
import se.lanteno.dynapp.component.gallery.GalleryComponent.GalleryComponentFactory;
import se.lanteno.dynapp.component.microphone.MicrophoneComponent.MicrophoneComponentFactory;
import se.lanteno.dynapp.component.proximity.ProximityComponent.ProximityComponentFactory;
import se.lanteno.dynapp.component.torch.TorchComponent;

public class ComponentRegistry {

    /**
     * Keyed by each factory's name(); filled by register.
     */
    private Map<String, ComponentFactory<ActionComponent>> factories = new HashMap<>();
    /**
     * A concurrent map so obtainComponent can read cached instances without taking the lock.
     */
    private Map<String, ActionComponent> instances = new ConcurrentHashMap<>();

    public ComponentRegistry() {
        register(new GeocoderFactory());
        register(new AlarmFactory());
        register(new PermissionCameraFactory());
        register(new GalleryComponentFactory());
        register(new ProximityComponentFactory());
        register(new MicrophoneComponentFactory());
        register(new TorchComponent.Factory());
    }

    private synchronized ActionComponent createComponent(final Context context, final String name) throws ComponentException {
        // Rechecked under the lock because another thread may have created the instance after
        // obtainComponent found none.
        if (instances.get(name) != null) {
            return instances.get(name);
        }

        if (!factories.containsKey(name)) {
            throw new ComponentException("No component named " + name);
        }

        // Factories always receive the application context, whatever context the caller passed.
        final ActionComponent component = factories.get(name).create(context.getApplicationContext());

        // A null result is not cached, so a later request calls the factory again.
        if (component == null) {
            throw new ComponentException("Could not create component");
        }

        instances.put(name, component);

        return component;
    }

    private ActionComponent obtainComponent(final Context context, final String name) throws ComponentException {
        if (instances.containsKey(name)) {
            return instances.get(name);
        }

        return createComponent(context, name);
    }

    public Set<String> getComponentNames() {
        // Returns the live key view of the factory map, not a copy.
        return factories.keySet();
    }

    public ActionComponent getComponent(final Context context, final String name) throws ComponentException {
        return obtainComponent(context, name);
    }

    protected void register(ComponentFactory<ActionComponent> factory) {
        factories.put(factory.name(), factory);
    }

}
