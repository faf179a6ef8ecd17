/*
 * Creates the slider view for a JSON cell. An anonymous SliderView consults the SliderCell while
 * measuring, and the cell applies its colors and range with the context's theme. A value event
 * binding is then connected through an attach listener. Because the cell is applied first, the
 * range and format are already set when the binding is created.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.eventbind.ValueEventBinding;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.cell.dynamic.ViewAttachListener;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public class SliderFactory implements ViewFactory {

    @Override
    public View create(CellProvider cellProvider, Context context, JSONObject json, final ViewGroup parent, final ViewGroup.LayoutParams layoutParams, int section) {
        final SliderCell cell = new SliderCell(context, json);
        final SliderView sliderView = new SliderView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // Runs only after the normal pass; non-null specs from the cell cause a second
                // measure with them.
                final Pair<Integer, Integer> newMeasureSpecs = cell.measure(this, widthMeasureSpec, heightMeasureSpec);
                if (newMeasureSpecs != null) {
                    super.onMeasure(newMeasureSpecs.first, newMeasureSpecs.second);
                }
            }
        };

        cell.apply(sliderView, layoutParams, ThemeManager2.getTheme(context));
        // The binding gets the slider and the section index, and the factory keeps no reference to
        // the listener after bindTo.
        final ValueEventBinding binder = new ValueEventBinding(sliderView, section);
        new ViewAttachListener(binder).bindTo(sliderView);

        return sliderView;
    }

}
