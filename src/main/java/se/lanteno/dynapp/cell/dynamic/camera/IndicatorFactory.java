/*
 * Creates the animated indicator view for a JSON cell. The IndicatorCell is built first so that
 * the anonymous IndicatorLayout can consult it during measuring. The layout params are then set,
 * and the cell styles the view with the context's theme. No event binding is attached here.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public class IndicatorFactory implements ViewFactory
{
    @Override
    public View create(CellProvider cellProvider, Context context, JSONObject json, final ViewGroup parent, final ViewGroup.LayoutParams layoutParams, int index)
    {
        final IndicatorCell cell = new IndicatorCell(context,json);
        final IndicatorLayout indicatorLayout = new IndicatorLayout(context){
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The normal pass comes first, and the cell's specs cause a second pass only when
                // they are non-null.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                final Pair<Integer, Integer> newMeasureSpecs = cell.measure(this, widthMeasureSpec, heightMeasureSpec);
                if (newMeasureSpecs != null) {
                    super.onMeasure(newMeasureSpecs.first, newMeasureSpecs.second);
                }
            }
        };
        // Unlike the checkbox and slider factories, this one sets the layout params on the view
        // itself before applying the cell.
        indicatorLayout.setLayoutParams(layoutParams);
        cell.apply(indicatorLayout, layoutParams, ThemeManager2.getTheme(context));
        return indicatorLayout;
    }


}
