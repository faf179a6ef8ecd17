/*
 * Creates a scrollable multi-line text field from three parts: a TextFieldCell wrapping a TextCell
 * from the same layout, a ScrollableEditCell whose measurement defers to that config, and a text
 * event binding attached to the container. The inner EditText is the one that gets configured and
 * bound.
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

public class TextFieldCellFactory implements ViewFactory
{

    @Override
    public View create(CellProvider cellProvider, Context context, JSONObject layout, ViewGroup parent, ViewGroup.LayoutParams layoutParams, int objectId)
    {
        TextFieldCell textField = new TextFieldCell(context, layout, new TextCell(context, layout));
        ScrollableEditCell scrollableEditCell = new ScrollableEditCell(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // Replacement specs from the config cause a second measurement; null keeps the
                // standard one.
                Pair<Integer, Integer> dims = textField.measure(this, widthMeasureSpec, heightMeasureSpec);
                if (null != dims) {
                    super.onMeasure(dims.first, dims.second);
                }
            }
        };

        // The background is cleared on the inner EditText before apply, not on the scroll
        // container.
        UiHelper.setViewBackground(scrollableEditCell.getEditText(), null);

        textField.apply(scrollableEditCell, layoutParams, ThemeManager2.getTheme(context));

        // The tag is read after apply, so whatever tag the container has at that point goes to the
        // binding. A tag that is not a String fails the cast.
        new ViewAttachListener(
                new TextEventBinding(scrollableEditCell.getEditText(), objectId, (String) scrollableEditCell.getTag())
        ).bindTo(scrollableEditCell);

        return scrollableEditCell;
    }

}
