package se.lanteno.dynapp.cell.dynamic.layouts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.cell.dynamic.CellBuildException;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.util.JsonUtils;

public class CellBuilder {

    /**
     * Add subviews to the provided root view.
     *
     * @param cellProvider  a cell provider for the subviews
     * @param cellFactory   the cell factory to use for subviews
     * @param subviews      the subviews
     * @param root          the root view
     * @param subviewOffset position passed on to the subviews
     */
    public static void addSubviews(CellProvider cellProvider, CellFactory cellFactory, JSONArray subviews, ViewGroup root, int subviewOffset) throws CellBuildException {
        for (int i = 0; i < subviews.length(); i++) {
            try {
                JSONObject subview = subviews.getJSONObject(i);
                // Params come from the parent's factory because their type must match the
                // container they are added to; the same params go to buildCell and addView.
                ViewGroup.LayoutParams layoutParams = createLayoutParams(root.getContext(), cellFactory, subview);
                // Every subview receives the same offset; it is not advanced per index.
                root.addView(cellProvider.buildCell(root.getContext(), subview, root, layoutParams, subviewOffset), layoutParams);
            } catch (JSONException e) {
                // Any JSON error aborts the whole build; subviews already added stay in root.
                throw new CellBuildException("Could not read subview configuration", e);
            }
        }
    }

    /**
     * Create a view built with the provided factory and configuration.
     *
     * @param cellProvider  a cell provider for the subviews
     * @param cellFactory   the cell factory to use to create the actual view
     * @param context       a context
     * @param configuration the configuration for the view
     * @param subviewOffset position passed on to the subviews
     * @return a new view build using the provided factory and configuration
     * @throws CellBuildException in case the view could not be build
     */
    public static View createView(CellProvider cellProvider, CellFactory cellFactory, Context context, JSONObject configuration, ViewGroup.LayoutParams layoutParams, int subviewOffset) throws CellBuildException {
        // First we create the attributes that control the look of the view
        BaseCellConfig attributes = cellFactory.createAttributes(context, configuration);

        // And next is the actual container that will "contain" this view
        ViewGroup container = cellFactory.createContainer(context, attributes);
        // Attributes are applied before the subviews are added, so the container is already
        // configured when the children arrive.
        attributes.apply(container, layoutParams, ThemeManager2.getTheme(context));

        addSubviews(cellProvider, cellFactory, attributes.getSubviews(), container, subviewOffset);

        return container;
    }

    /**
     * Create the layout params with the provided factory and layout config.
     *
     * @param context       a context
     * @param cellFactory   the provider to use to create the layout params
     * @param configuration the configuration for the view
     * @return valid layout params
     */
    public static ViewGroup.LayoutParams createLayoutParams(Context context, CellFactory cellFactory, JSONObject configuration) {
        JSONObject androidConfiguration = configuration.optJSONObject("android");
        if (androidConfiguration != null) {
            // The android block, when present, is merged with the configuration before any layout
            // values are read.
            configuration = JsonUtils.merge(androidConfiguration, configuration);
        }

        return cellFactory.createLayoutParamsProvider(context, configuration).createLayoutParams(context);
    }
}
