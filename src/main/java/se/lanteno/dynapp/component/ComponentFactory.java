/*
 * Creates a component for a context and supplies the name it is registered under.
 */
package se.lanteno.dynapp.component;

import android.content.Context;

public interface ComponentFactory<T> {
    T create(Context context);
    String name();
}
