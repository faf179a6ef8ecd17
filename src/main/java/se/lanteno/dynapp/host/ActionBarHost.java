package se.lanteno.dynapp.host;

/**
 * Marks an activity whose support action bar the app's views may style (title, title image).
 */
public interface ActionBarHost {
}
