/*
 * State for a stepper field that converts between an integer progress position and a formatted
 * decimal value. Progress counts steps above the minimum, so the value is (progress + minValue) /
 * (1 / stepValue), with minValue already expressed in steps. The constructor sets decimals, step
 * and minimum before parsing the initial value, because the conversion needs all three.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;
import timber.log.Timber;

public class StepperField implements FormField {

    private StepperFieldListener listener;

    private int minValue;
    private double stepValue;
    /**
     * The US locale keeps the decimal separator a point whatever the device locale.
     */
    private NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);

    private int progress;
    private String value;

    public StepperField(Context context, JSONObject spec, ContentNode content) {
        int decimals = spec.optInt("decimals", 0);
        setDecimals(decimals);
        stepValue = spec.optDouble("stepvalue", 1);
        minValue = spec.optInt("minvalue", 0);
        normalizeMinValue();
        String v = spec.optString("value", "");
        v = FieldBindingRegistry.resolveValue(context, v, content);
        setValue(v);
    }

    public interface StepperFieldListener extends FieldListener {
        void setDisplayValue(String value);

        void setDisplayProgress(int progress);
    }

    private double getInverseStep() {
        return 1.0 / stepValue;
    }

    private String formatProgress(int progress) {
        return formatter.format((progress + minValue) / getInverseStep());
    }

    private void normalizeMinValue() {
        // normalize minimum value to be in step value space
        minValue *= getInverseStep();
    }

    private void setDecimals(int decimals) {
        formatter.setMinimumFractionDigits(decimals);
        formatter.setMaximumFractionDigits(decimals);
    }

    @Override
    public void refresh() {
        listener.setDisplayProgress(progress);
        listener.setDisplayValue(value);
    }

    @Override
    public Object getValueOrNull() {
        return getValue();
    }

    @Override
    public void setListener(FieldListener listener) {
        this.listener = (StepperFieldListener) listener;
    }

    @Override
    public Object getValue() {
        return value;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        value = formatProgress(progress);
        if (listener != null) {
            listener.setDisplayValue(value);
        }
    }

    public void setValue(String v) {
        int progressValue = 0;
        try {
            // Example with stepvalue 0.5, minvalue 1 and one decimal: "2.5" gives round(5) - 2 =
            // progress 3, and formatProgress(3) returns "2.5" again. An unparsable value leaves
            // progress at 0, which formats as the minimum, "1.0".
            progressValue = (int) Math.round(Double.parseDouble(v) * getInverseStep()) - minValue;
        } catch (NumberFormatException e) {
            Timber.e(e, "Failed to set progress from value: " + v);
        }
        if (listener != null) {
            listener.setDisplayProgress(progressValue);
        }
        setProgress(progressValue);
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
