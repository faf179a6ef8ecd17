/*
 * Creates the switch view for a JSON cell. An anonymous TintView, which is a SwitchCompat,
 * consults the TintCell while measuring, and the cell styles it with the context's theme. A
 * CheckBoxEventBinding is then connected through an attach listener. Because the view is built as
 * a SwitchCompat, the cast inside TintCell.apply succeeds.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.eventbind.CheckBoxEventBinding;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.cell.dynamic.ViewAttachListener;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public class TintFactory implements ViewFactory
{
    @Override
    public View create(CellProvider cellProvider, Context context, JSONObject json, final ViewGroup parent, final ViewGroup.LayoutParams layoutParams, int index)
    {
        final TintCell cell = new TintCell(context, json);
        final TintView tintView = new TintView(context){
            @Override
            public void onMeasure(int i, int i2) {
                super.onMeasure(i, i2);
                final Pair<Integer, Integer> newMeasureSpecs = cell.measure(this, i, i2);
                if (newMeasureSpecs != null) {
                    super.onMeasure(newMeasureSpecs.first, newMeasureSpecs.second);
                }
            }
        };
        cell.apply(tintView, layoutParams, ThemeManager2.getTheme(context));
        // The index parameter becomes the binding's section, and the factory keeps no reference to
        // the listener after bindTo.
        final CheckBoxEventBinding binder = new CheckBoxEventBinding(tintView, index);
        new ViewAttachListener(binder).bindTo(tintView);
        return tintView;
    }

    private static class TintView extends SwitchCompat
            implements TintMarker
    {
        /**
         * Simple constructor to use when creating a view from code.
         *
         * @param context The Context the view is running in, through which it can
         *                access the current theme, resources, etc.
         */
        TintView(Context context)
        {
            super(context);
        }
    }

    /**
     * Has no methods; its only effect is that TintView instances can be recognised with an
     * instanceof test.
     */
    public interface TintMarker {}

}
