package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;

import se.lanteno.dynapp.ActionModel;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.content.ContentNode;

/**
 * There is one implementation per widget kind, and several throw when handed an unexpected view
 * type.
 */
public interface ViewBinder {
    /**
     * Binds the view to the source of the action and returns the bound value, or null.
     */
    String bind(Context context, BindingRegistry registry, View view, ActionModel action, ContentNode node);
}
