/*
 * Builds a radio-button view from a JSON cell configuration. A RadioCell parses the configuration,
 * styles the view and may override its measured size. The view then joins a named group and gets
 * an event binding that is tied to its attach state, and it can start out toggled on.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.cell.dynamic.ViewAttachListener;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;
import se.lanteno.dynapp.eventbind.RadioEventBinding;

public class RadioButtonFactory implements ViewFactory {

    @Override
    public View create(CellProvider cellProvider, final Context context, JSONObject configuration, ViewGroup root, final ViewGroup.LayoutParams layoutParams, final int position) {
        final RadioCell radioCell = new RadioCell(context, configuration);
        final GroupedView view = new GroupedView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                // The view is measured normally first; if the cell returns a pair of specs,
                // measurement runs a second time with those, otherwise the first result stands.
                Pair<Integer, Integer> measured = radioCell.measure(this, widthMeasureSpec, heightMeasureSpec);
                if (measured != null) {
                    super.onMeasure(measured.first, measured.second);
                }
            }
        };
        radioCell.apply(view, layoutParams, ThemeManager2.getTheme(context));

        // Buttons with no "group" key all share the group named "default".
        view.setGroup(configuration.optString("group", "default"));

        final RadioEventBinding binding = new RadioEventBinding(view, position);
        binding.start();
        // The binding is started before the attach listener is bound to the view.
        new ViewAttachListener(binding).bindTo(view);

        // Only a configuration with "default" set to true starts out selected; a missing key
        // leaves the button off.
        if (configuration.optBoolean("default", false)) {
            view.toggle();
        }

        return view;
    }
}
