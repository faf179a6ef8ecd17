/*
 * Image view that keeps its measured height and sets its width from the drawable's aspect ratio,
 * minus the difference between its top and left padding.
 */
package se.lanteno.dynapp.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ScalingDisclosureImageView extends AppCompatImageView {
    public ScalingDisclosureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, with a height of 48 and a 24-wide by 12-high drawable, the width becomes 48
        // / 12 × 24 = 96. With top padding 8 and left padding 4 it becomes 92. A drawable with no
        // intrinsic size keeps the measured width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getDrawable() == null) {
            return;
        }

        int drwImgHeight = getDrawable().getIntrinsicHeight();
        int drwImgWidth = getDrawable().getIntrinsicWidth();

        int height = getMeasuredHeight();
        int width = getMeasuredWidth();

        if (drwImgHeight > 0 && drwImgWidth > 0) {
            int padding = getPaddingTop() - getPaddingLeft();
            width = (int) (((float) height / drwImgHeight) * drwImgWidth) - padding;
        }

        setMeasuredDimension(width, height);
    }
}
