/*
 * Builds the checkbox view for a JSON cell description. A CheckboxCell is parsed from the JSON,
 * and an anonymous CheckboxView subclass consults that cell while measuring. The cell's styling is
 * applied with the context's theme, and a toggle event binding is connected through an attach
 * listener before the view is returned. The cell is captured by the view's onMeasure, so it stays
 * reachable for as long as the view is.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatCheckBox;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.eventbind.ToggleEventBinding;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.cell.dynamic.ViewAttachListener;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public class CheckboxFactory implements ViewFactory {

    @Override
    public View create(CellProvider cellProvider, Context context, JSONObject json, final ViewGroup parent, final ViewGroup.LayoutParams layoutParams, int section)
    {
        final CheckboxCell cell = new CheckboxCell(context,json);
        // The normal measure pass runs first, and a second pass runs only when cell.measure
        // returns replacement specs, so those specs decide the final size.
        final CheckboxView checkboxView = new CheckboxView(context){
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                final Pair<Integer, Integer> newMeasureSpecs = cell.measure(this, widthMeasureSpec, heightMeasureSpec);
                if (newMeasureSpecs != null) {
                    super.onMeasure(newMeasureSpecs.first, newMeasureSpecs.second);
                }
            }
        };
        checkboxView.setFocusable(false);

        // The layout params are passed to apply but are not set on the view in this factory.
        cell.apply(checkboxView, layoutParams, ThemeManager2.getTheme(context));
        // The binding receives the view and its section index, and the factory keeps no reference
        // to the ViewAttachListener after bindTo returns.
        final ToggleEventBinding binder = new ToggleEventBinding(checkboxView, section);
        new ViewAttachListener(binder).bindTo(checkboxView);
        return checkboxView;
    }

    private static class CheckboxView extends AppCompatCheckBox implements CheckboxMarker {
        /**
         * Simple constructor to use when creating a view from code.
         *
         * @param context The Context the view is running in, through which it can
         *                access the current theme, resources, etc.
         */
        CheckboxView(Context context) {
            super(context);
        }
    }

    /**
     * Has no methods; its only effect is that CheckboxView instances can be recognised with an
     * instanceof test.
     */
    public interface CheckboxMarker {}
}
