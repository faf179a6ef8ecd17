package se.lanteno.dynapp.cell.dynamic.layouts;

import android.content.Context;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.CellBuildException;

/**
 * CellBuilder calls createAttributes first, then createContainer with its result, and
 * createLayoutParamsProvider once per subview with that subview's own configuration.
 */
public interface CellFactory {

    /**
     * Create a container for the view being build.
     *
     * @param context    a context
     * @param attributes attributes to apply to the build view
     * @return a new ViewGroup
     */
    ViewGroup createContainer(Context context, BaseCellConfig attributes) throws CellBuildException;

    /**
     * Create a layout params provider for the provided configuration.
     *
     * @param context       a context
     * @param configuration the layout configuration
     * @return a new LayoutParamsProvider
     */
    LayoutParamsProvider createLayoutParamsProvider(Context context, JSONObject configuration);

    /**
     * Create view attributes.
     *
     * @param context       a context
     * @param configuration view attributes
     * @return a new BaseCellConfig
     */
    BaseCellConfig createAttributes(Context context, JSONObject configuration) throws CellBuildException;

}
