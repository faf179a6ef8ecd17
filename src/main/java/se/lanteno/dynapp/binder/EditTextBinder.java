/*
 * Applies the normal text binding to the EditText held inside a ScrollableEditCell.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;

import se.lanteno.dynapp.ActionModel;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.cell.dynamic.camera.ScrollableEditCell;
import se.lanteno.dynapp.content.ContentNode;

public class EditTextBinder extends TextBinder {
    @Override
    public String bind(Context context, BindingRegistry bindingRegistry, View widget, ActionModel model, ContentNode sourceNode) {
        if (!(widget instanceof ScrollableEditCell)) {
            throw new RuntimeException("Trying to apply " + EditTextBinder.class.getSimpleName() + " to " + widget);
        }
        // The inner EditText is bound, not the wrapper, so TextBinder sees a text view.
        return super.bind(context, bindingRegistry, ((ScrollableEditCell)widget).getEditText(), model, sourceNode);
    }
}
