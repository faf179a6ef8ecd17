/*
 * Sends text attribute binding to the EditText inside a ScrollableEditCell, so hint, editability
 * and theme land on the inner field rather than on the container.
 */
package se.lanteno.dynapp.binder.attribute;

import android.view.View;

import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.camera.ScrollableEditCell;
import se.lanteno.dynapp.content.ContentNode;

public class EditableContainerBinder extends TextViewBinder {

    @Override
    public String bind(View view, String attribute, JSONObject source, ContentNode node) {
        if(view instanceof ScrollableEditCell) {
            ScrollableEditCell editCell = (ScrollableEditCell) view;
            return super.bind(editCell.getEditText(), attribute, source, node);
        }
        // Any other view type fails at once with a RuntimeException that names the view.
        throw new RuntimeException("Trying to apply " + EditableContainerBinder.class.getSimpleName() +
                " to " + view);
    }
}
