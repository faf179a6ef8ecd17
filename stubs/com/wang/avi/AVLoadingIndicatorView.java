// Stand-in for com.wang.avi.AVLoadingIndicatorView of AVLoadingIndicatorView (com.wang.avi, not
// served): a view that draws and runs one Indicator, started while the view is attached and shown.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.wang.avi.indicators.BallPulseIndicator;

public class AVLoadingIndicatorView extends View {

    private Indicator indicator;
    private int indicatorColor = 0xffffffff;

    /**
     * Only this constructor exists in the stub, so the view cannot be inflated from layout XML,
     * which the library's AttributeSet constructors allow.
     */
    public AVLoadingIndicatorView(Context context) {
        super(context);
        setIndicator(new BallPulseIndicator());
    }

    public Indicator getIndicator() {
        return indicator;
    }

    public void setIndicator(Indicator d) {
        if (indicator != null) {
            indicator.stop();
            indicator.setCallback(null);
        }
        indicator = d;
        if (d != null) {
            d.setColor(indicatorColor);
            d.setCallback(this);
            d.setBounds(0, 0, getWidth(), getHeight());
            if (isAttachedToWindow() && getVisibility() == VISIBLE) {
                d.start();
            }
        }
        invalidate();
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        if (indicator != null) {
            indicator.setColor(color);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == indicator || super.verifyDrawable(who);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (indicator != null) {
            indicator.setBounds(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (indicator != null) {
            indicator.draw(canvas);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (indicator != null && getVisibility() == VISIBLE) {
            indicator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (indicator != null) {
            indicator.stop();
        }
        super.onDetachedFromWindow();
    }
}
