package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;

import se.lanteno.dynapp.ActionModel;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.cell.dynamic.layouts.ToggleContainer;
import se.lanteno.dynapp.content.ContentNode;

/**
 * Sets a ToggleContainer's state from the resolved value: "true" shows the toggled subviews, any
 * other text the default ones. Null leaves the state as it is.
 */
public class DynamicValueBinder implements ViewBinder {

    @Override
    public String bind(Context context, BindingRegistry registry, View view, ActionModel action, ContentNode node) {
        if (!(view instanceof ToggleContainer)) {
            throw new RuntimeException("Trying to bind using " + DynamicValueBinder.class.getSimpleName() + " on " + view);
        }
        String value = BindingResolver.resolveTextFromSource(context, action.getSource(), node);
        ToggleContainer container = (ToggleContainer) view;
        if (value != null && "true".equals(value) != container.isToggled()) {
            container.toggle();
        }
        return value;
    }
}
