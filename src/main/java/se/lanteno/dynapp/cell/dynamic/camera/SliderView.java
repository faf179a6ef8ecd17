package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import java.text.NumberFormat;

import se.lanteno.dynapp.eventbind.ValueUpdateListener;
import se.lanteno.dynapp.cell.dynamic.DynamicView;

/**
 * Slider view built on top of the Android SeekBar {@link android.widget.SeekBar SeekBar}.
 */
public class SliderView extends FrameLayout
        implements SeekBar.OnSeekBarChangeListener, DynamicView {

    /** The SeekBar UI control. */
    private SeekBar seekBar;

    /** The minimum value that can be set with a slider. */
    private int minValue = 0;
    /** The maximum value that can be set with a slider. */
    private int maxValue = 100;

    /** The number of decimals on the string value, if step value allows. */
    private int decimals = 0;
    /** The value the slider should snap-to. */
    private double stepValue = 1;

    /** Formatting the double/int to ui string value. */
    private NumberFormat numberFormat;
    /** Receives the formatted value from the {@link #seekBar}. */
    private ValueUpdateListener valueListener;

    public SliderView(Context context) {
        super(context);

        setUp(context);
    }

    /**
     * Creates the SeekBar, its range and the number format, and listens to its changes.
     */
    private void setUp(Context context) {
        seekBar = new SeekBar(context);

        final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        seekBar.setLayoutParams(lp);
        // Padding is in raw pixels, not dp.
        seekBar.setPadding(24, 12, 24, 12);
        addView(seekBar);

        // Applies the default 0..100 range with step 1, that is setMax(100).
        updateRange();

        numberFormat = NumberFormat.getInstance();
        // Zero fraction digits until setDecimals changes it, so values show as whole numbers.
        numberFormat.setMaximumFractionDigits(0);

        // Registered after numberFormat is created, because onProgressChanged formats with it.
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Update the maximum value, as calculated from the difference between the
     * minimum and maximum values.
     */
    private void updateRange() {
        // Progress runs from 0 to (max - min) / step, truncated. Example: min 0, max 100, step 0.5
        // gives setMax(200). Step 3 gives 33, so the last reachable value is 99.
        final double progressTotal = maxValue - minValue;
        final int max = (int) (progressTotal / stepValue);

        seekBar.setMax(max);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Converts progress back to a value. Example: progress 7, step 0.5, min 10 gives 13.5.
        final Double value = stepValue * progress + minValue;
        if (valueListener != null) {
            valueListener.onValueUpdated(numberFormat.format(value));
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Set a new number of decimals to be displayed.
     *
     * @param decimals The decimals count.
     */
    public void setDecimals(int decimals) {
        this.decimals = decimals;
        numberFormat.setMaximumFractionDigits(decimals);
    }

    /**
     * Set a maximum value number.
     *
     * @param maxValue The max number.
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        updateRange();
    }

    /**
     * Color of the max track; not applied, the call has no effect.
     */
    public void setMaxTrackColor(int color) {
    }

    /**
     * Set the color of the min track.
     */
    public void setMinTrackColor(int color) {
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        seekBar.getProgressDrawable().setColorFilter(filter);
    }

    /**
     * Set minimum value number.
     */
    public void setMinValue(int minValue) {
        this.minValue = minValue;
        updateRange();
    }

    /**
     * Set the step value to snap the slider to.
     * The default is 1.
     */
    public void setStepValue(double stepValue) {
        // A zero step is replaced by 1, which keeps the divisions in updateRange and setValue
        // finite.
        this.stepValue = stepValue == 0 ? 1 : stepValue;

        updateRange();
    }

    /**
     * Set the color of the thumb button.
     */
    public void setThumbColor(int color) {
        final PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        seekBar.getThumb().setColorFilter(filter);
    }

    /**
     * Set a double value on the progress to adjust the slider.
     *
     * @param value The double to set.
     */
    public void setValue(double value) {
        final double adjustedMin = value - minValue;
        // Truncates toward zero. Example: with min 10 and step 0.5, a value of 13.7 gives progress
        // 7, which is 13.5. SeekBar clamps progress to 0..max. The tiny bias keeps a value on a
        // step (0.3 with step 0.1 divides to 2.999...) from dropping a step.
        final int progress = (int) (adjustedMin / stepValue + 1e-9);
        seekBar.setProgress(progress);
    }

    @Override
    public void setValueUpdatedListener(ValueUpdateListener listener) {
        this.valueListener = listener;
    }

    @Override
    public View getView() {
        return this;
    }
}
