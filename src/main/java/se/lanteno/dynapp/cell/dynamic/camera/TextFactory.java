/*
 * Creates the text view for a JSON cell. The TextCell is parsed first, and its zoom flag picks
 * between a ZoomableTextView and a plain TextCellView. Each view gets an onMeasure that lets the
 * cell request a second measuring pass. The chosen view is then styled by the cell with the
 * context's theme.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;
import se.lanteno.dynapp.view.ZoomableTextView;

public class TextFactory implements ViewFactory
{
    @Override
    public View create(CellProvider cellProvider, Context context, JSONObject json, final ViewGroup parent, final ViewGroup.LayoutParams layoutParams, int index)
    {
        final TextCell cell = new TextCell(context,json);
        // Declared as AppCompatTextView so that both branches can be assigned to it and passed to apply.
        final AppCompatTextView textView;
        // Both branches share the same measure override: the normal pass runs first, and only
        // non-null specs from cell.measure cause a second pass.
        if(cell.isZoomEnabled()){
            textView = new ZoomableTextView(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    final Pair<Integer, Integer> newMeasureSpecs = cell.measure(this, widthMeasureSpec, heightMeasureSpec);
                    if (newMeasureSpecs != null) {
                        super.onMeasure(newMeasureSpecs.first, newMeasureSpecs.second);
                    }
                }
            };
        } else {
            textView = new TextCellView(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    final Pair<Integer, Integer> newMeasureSpecs = cell.measure(this, widthMeasureSpec, heightMeasureSpec);
                    if (newMeasureSpecs != null) {
                        super.onMeasure(newMeasureSpecs.first, newMeasureSpecs.second);
                    }
                }
            };
        }
        // The layout params are passed to apply but are not set on the view in this factory.
        cell.apply(textView,layoutParams, ThemeManager2.getTheme(context));
        return textView;
    }

    /**
     * Plain text view used when zoom is off; it implements MeasureMarker so it can be recognised
     * with an instanceof test.
     */
    private static class TextCellView extends AppCompatTextView implements MeasureMarker
    {
        /**
         * Simple constructor to use when creating a view from code.
         *
         * @param context The Context the view is running in, through which it can
         *                access the current theme, resources, etc.
         */
        TextCellView(Context context) {
            super(context);
        }
    }
}
