/*
 * Switches a StateContainer to the subview named by the source's resolved text plus the suffix
 * "subviews".
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;

import se.lanteno.dynapp.ActionModel;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.cell.dynamic.layouts.StateContainer;
import se.lanteno.dynapp.content.ContentNode;

public class SubviewsBinder implements ViewBinder {
    @Override
    public String bind(Context context, BindingRegistry bindingRegistry, View widget, ActionModel model, ContentNode sourceNode) {
        String value = BindingResolver.resolveTextFromSource(context, model.getSource(), sourceNode);
        ((StateContainer) widget).showSubview((value != null ? value : "") + "subviews");
        return value;
    }
}
