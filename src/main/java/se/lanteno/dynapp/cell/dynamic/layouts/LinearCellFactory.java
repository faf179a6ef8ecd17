package se.lanteno.dynapp.cell.dynamic.layouts;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.CellBuildException;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public class LinearCellFactory implements ViewFactory, CellFactory {

    @Override
    public View create(CellProvider cellProvider, Context context, JSONObject configuration, ViewGroup root, ViewGroup.LayoutParams layoutParams, int position) throws CellBuildException {
        // Uses the shared build path: attributes, container, apply, then subviews.
        return CellBuilder.createView(cellProvider, this, context, configuration, layoutParams, position);
    }

    /**
     * Create a container for the view being build.
     *
     * @param context    a context
     * @param attributes attributes to apply to the build view
     * @return a new ViewGroup
     */
    @Override
    public ViewGroup createContainer(Context context, final BaseCellConfig attributes) {
        return new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                // Two-pass measure: the default result stands unless the config returns specs,
                // which trigger a second measure.
                Pair<Integer, Integer> measured = attributes.measure(this, widthMeasureSpec, heightMeasureSpec);
                if (measured != null) {
                    super.onMeasure(measured.first, measured.second);
                }
            }
        };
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
        return new LinearLayoutParams(context, configuration);
    }

    /**
     * Create view attributes.
     *
     * @param context       a context
     * @param configuration view attributes
     * @return a new BaseCellConfig
     */
    @Override
    public LinearCellConfig createAttributes(Context context, JSONObject configuration) {
        return new LinearCellConfig(context, configuration);
    }

    /**
     * Layout params for children of a LinearLayout: margins and gravity from the base class, plus
     * a weight.
     */
    static private class LinearLayoutParams extends PositionedLayoutParams {

        private final float weight;

        LinearLayoutParams(Context context, JSONObject configuration) {
            super(context, configuration);
            // Fractional weights are kept as given; the default 0 gives the view no
            // share of extra space.
            this.weight = (float) configuration.optDouble("weight", 0);
        }

        @Override
        public LinearLayout.LayoutParams createLayoutParams(Context context) {
            // Width and height start at 0 and are not read from the configuration here.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);

            applyMargins(layoutParams);

            // Calculate and apply position of view within the container
            layoutParams.gravity = this.getGravity();

            // Weight algorithm used to divide available space
            layoutParams.weight = this.weight;

            return layoutParams;
        }
    }
}
