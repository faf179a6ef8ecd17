package se.lanteno.dynapp.cell.dynamic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

/**
 * Provides a way to get cells for a given action. Note that the
 * provider might need to be updated if a new cell is needed.
 */
public interface CellProvider {

    /**
     * Check if provider has configuration for a given cell
     * @param name name of action
     * @return true if action is handlable
     */
    boolean hasCell(String name);

    /**
     * Build a cell from a given configuration. The cell is
     * not added to a view container.
     * @param context cell context
     * @param config cell configuration
     * @param parent cell parent
     * @param params required layout parameters for the parent
     * @param position position of the cell in a collection view.
     * @return new cell
     * @throws CellBuildException on error
     */
    View buildCell(Context context, JSONObject config, ViewGroup parent,
                   ViewGroup.LayoutParams params, int position)
            throws CellBuildException;


    /**
     * Creates a new view for the given action.
     * @param context View context
     * @param name The name of the action
     * @param container The parent container
     * @return A new cell
     * @throws CellBuildException on error
     * @throws CellNotFoundException if no cell was found for action
     */
    View createCell(Context context, String name, ViewGroup container)
            throws CellBuildException, CellNotFoundException;

    /**
     * Check if there is a theme associated with the specified cell
     * @param action the name of the cell
     * @return true if a theme exist, false otherwise
     */
    boolean hasTheme(String action);

    /**
     * Creates a new view for the given action. Supports the position
     * variable that might change the way the view is built.
     * @param context View context
     * @param name The name of the action
     * @param container The parent container
     * @param position Position
     * @return A new cell
     * @throws CellBuildException on error
     * @throws CellNotFoundException if no cell was found for action
     */
    View createCellForOrigin(Context context, String name, ViewGroup container, int position)
            throws CellBuildException, CellNotFoundException;
}
