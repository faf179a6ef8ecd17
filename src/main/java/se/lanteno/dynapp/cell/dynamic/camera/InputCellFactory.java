/*
 * Builds a text input: an InputCell2 from the layout, an EditText whose measurement defers to that
 * config, a cleared background and the themed settings. It also adds a text event binding for
 * objectId that is tied to the view's attachment.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.cell.dynamic.ViewAttachListener;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;
import se.lanteno.dynapp.eventbind.TextEventBinding;

public class InputCellFactory implements ViewFactory
{
    @Override
    public View create(CellProvider cellProvider, Context context, JSONObject layout, ViewGroup parent, ViewGroup.LayoutParams layoutParams, int objectId)
    {
        InputCell2 inputCell = new InputCell2(context, layout);

        androidx.appcompat.widget.AppCompatEditText editText = new androidx.appcompat.widget.AppCompatEditText(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // If the cell gives replacement specs, the view is measured again with them; null
                // keeps the standard result.
                Pair<Integer, Integer> dims = inputCell.measure(this, widthMeasureSpec, heightMeasureSpec);
                if (null != dims) {
                    super.onMeasure(dims.first, dims.second);
                }
            }
        };

        // Cleared before apply runs, so a background that apply sets is not erased.
        UiHelper.setViewBackground(editText, null);

        inputCell.apply(editText, layoutParams, ThemeManager2.getTheme(context));

        // Unlike TextFieldCellFactory, this passes no tag to the binding.
        new ViewAttachListener(
                new TextEventBinding(editText, objectId, null)
        ).bindTo(editText);

        return editText;
    }

}
