/*
 * Hosts a loading indicator that fills this frame and is measured with the same constraint on both
 * axes. While attached to a window, it listens to application-wide activity callbacks. It starts
 * or stops the indicator's animation when the activity that is this view's context resumes or
 * pauses. Registration happens on attach and is undone on detach.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import se.lanteno.dynapp.view.measure.MeasureSpecs;

public class IndicatorLayout extends FrameLayout implements Application.ActivityLifecycleCallbacks {

    private com.wang.avi.AVLoadingIndicatorView indicator;

    private void setupIndicator() {

        indicator.setBackgroundColor(Color.TRANSPARENT);
        indicator.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        ));
        addView(indicator);
    }

    public IndicatorLayout(Context context) {
        super(context);
        // The indicator must exist before setupIndicator runs, since that method styles it and
        // adds it as a child.
        this.indicator = new com.wang.avi.AVLoadingIndicatorView(context);
        setupIndicator();
    }

    public void setIndicator(com.wang.avi.Indicator indicator) {
        this.indicator.setIndicator(indicator);
    }

    public void setIndicatorColor(int indicatorColor) {
        indicator.setIndicatorColor(indicatorColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The single spec from MeasureSpecs.choose is passed as both the width and height spec, so
        // the indicator's constraints are equal on both axes.
        int maxDim = MeasureSpecs.choose(widthMeasureSpec, heightMeasureSpec, false);

        measureChild(indicator,
                maxDim,
                maxDim
        );
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Context appContext = getContext().getApplicationContext();
        // Callbacks are registered only when the application context is an Application. The
        // matching unregister in onDetachedFromWindow stops the Application from holding this view
        // after it leaves the window.
        if (appContext instanceof Application) {
            ((Application)appContext).registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Context appContext = getContext().getApplicationContext();
        if (appContext instanceof Application) {
            ((Application)appContext).unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        // This is an identity comparison: only the activity that is this view's context counts. If
        // the view was built with a wrapping context, the indicator is not started or stopped
        // here.
        if (activity == getContext()) {
            indicator.getIndicator().start();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == getContext()) {
            indicator.getIndicator().stop();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
