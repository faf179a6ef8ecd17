package se.lanteno.dynapp.cell.dynamic;

import android.view.View;

import se.lanteno.dynapp.eventbind.ValueUpdateListener;

/**
 * A cell element that exposes its Android view and takes a value update listener.
 */
public interface DynamicView {

    /**
     * Returns the view that represents this element.
     */
    View getView();

    void setValueUpdatedListener(ValueUpdateListener listener);
}
