package se.lanteno.dynapp.cell.dynamic.layouts;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.cell.dynamic.CellBuildException;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public class FrameCellFactory implements ViewFactory, CellFactory {

    @Override
    public View create(CellProvider cellProvider, Context context, JSONObject configuration, ViewGroup root, ViewGroup.LayoutParams layoutParams, int position) throws CellBuildException {
        // Not built through CellBuilder.createView because subviews go into the state container's
        // inner containers rather than into the container itself.
        final AnimatedCellConfig attributes = createAttributes(context, configuration);
        final StateContainer container = createContainer(context, attributes);
        attributes.apply(container, layoutParams, ThemeManager2.getTheme(context));

        // Plain subviews go to the main subviews container; each keyed array goes to the container
        // that findContainer returns for its key.
        CellBuilder.addSubviews(cellProvider, this, attributes.getSubviews(), container.getSubviewsContainer(), position);
        for (String key : attributes.getSubviewKeys()) {
            JSONArray array = attributes.getSubviewsFor(key);
            if (array == null) {
                continue;
            }

            CellBuilder.addSubviews(cellProvider, this, array, container.findContainer(key), position);
        }

        // The theme's loading indicator is added only when the loading container is still empty
        // after all keyed subviews were added.
        if (container.getLoadingSubviewsContainer().getChildCount() == 0) {
            container.addLoadingIndicator(ThemeManager2.getTheme(context), attributes.getTheme());
        }

        return container;
    }

    /**
     * Create a layout params provider for the provided configuration.
     *
     * @param context       a context
     * @param configuration the layout configuration
     * @return a new LayoutParamsProvider
     */
    @Override
    public LayoutParamsProvider createLayoutParamsProvider(Context context, JSONObject configuration) {
        return new FrameLayoutParams(context, configuration);
    }

    /**
     * Create view attributes.
     *
     * @param context       a context
     * @param configuration view attributes
     * @return a new BaseCellConfig
     */
    @Override
    public AnimatedCellConfig createAttributes(Context context, JSONObject configuration) {
        return new AnimatedCellConfig(context, configuration);
    }

    /**
     * Create a container for the view being build.
     *
     * @param context    a context
     * @param attributes attributes to apply to the build view
     * @return a new ViewGroup
     */
    @Override
    public StateContainer createContainer(Context context, final BaseCellConfig attributes) {
        // StateContainer needs an AnimatedCellConfig, so any other attributes type fails here
        // rather than at construction.
        if (!(attributes instanceof AnimatedCellConfig)) {
            throw new RuntimeException("Trying to create a " + StateContainer.class.getSimpleName() + " with invalid attributes: " + attributes.getClass().getSimpleName());
        }

        return new StateContainer(context, (AnimatedCellConfig) attributes) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                // Same two-pass measure as the other containers: the config's specs, when
                // returned, replace the default result.
                Pair<Integer, Integer> measured = attributes.measure(this, widthMeasureSpec, heightMeasureSpec);
                if (measured != null) {
                    super.onMeasure(measured.first, measured.second);
                }
            }
        };
    }

    static private class FrameLayoutParams extends PositionedLayoutParams {

        FrameLayoutParams(Context context, JSONObject configuration) {
            super(context, configuration);
        }

        /**
         * Create a MarginLayoutParams based on the provided configuration.
         *
         * @param context a context
         * @return a new MarginLayoutParams
         */
        @Override
        public FrameLayout.LayoutParams createLayoutParams(Context context) {
            // Gravity is set in the constructor; width and height start at 0 and are not read from
            // the configuration here.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, 0, this.getGravity());

            applyMargins(layoutParams);

            return layoutParams;
        }
    }
}
