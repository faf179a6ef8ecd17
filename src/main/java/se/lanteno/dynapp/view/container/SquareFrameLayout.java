/*
 * A FrameLayout that always measures itself square: it passes the spec returned by
 * MeasureSpecs.larger for both width and height.
 */
package se.lanteno.dynapp.view.container;

import android.content.Context;
import android.widget.FrameLayout;

import se.lanteno.dynapp.view.measure.MeasureSpecs;

public class SquareFrameLayout extends FrameLayout {
    public SquareFrameLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpecs.larger(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(size, size);
    }
}
