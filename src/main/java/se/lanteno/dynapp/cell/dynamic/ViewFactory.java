package se.lanteno.dynapp.cell.dynamic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

/**
 * View factories are used to manufacture cell views.
 */
public interface ViewFactory {

    /**
     * Attempts to build the view from the supplied json. If the view fails to build it must throw a
     * CellBuildException.
     */
    View create(CellProvider provider,
                Context context,
                JSONObject attributes,
                ViewGroup parent,
                ViewGroup.LayoutParams params,
                int currentPosition) throws CellBuildException;
}
