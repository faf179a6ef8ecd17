/*
 * Form field view that shows a date and/or a time for a DateField state and opens picker dialogs
 * to change them. init creates a Calendar set to the current moment, applies the date and time
 * flags and wires up the picker button. The button opens the date picker when dates are enabled,
 * and after a date is chosen the time picker follows when times are enabled. Picked values go only
 * to the field state through setDate and setTime. The shown text is refreshed only in init and in
 * onDateChanged, the DateFieldListener callback. init must run before attachToForm and
 * onDateChanged, which use the config and calendar it sets up.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.ViewStyler;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.CollectionUtils;

public class InputTime extends LinearLayout implements FormFieldView,
        TimePickerFragment.OnTimeChangedListener,
        DatePickerFragment.DateSetListener,
        DateField.DateFieldListener {

    /**
     * Kept so picker fragments can be shown; they only open when this context is a
     * FragmentActivity.
     */
    private Context context;

    private TextView labelView;
    private TextView dateView;
    private TextView timeView;

    private boolean dateEnabled;
    private boolean timeEnabled;

    private View pickerButton;

    /**
     * Created in init and overwritten field by field in onDateChanged. It holds what is displayed
     * and supplies the starting values for both pickers.
     */
    private Calendar calendar;
    /**
     * Both formats follow the device locale and the user's date and time settings, as returned by
     * android.text.format.DateFormat.
     */
    private DateFormat dateFormat;
    private DateFormat timeFormat;

    private DateField fieldState;

    private JSONObject config;

    public InputTime(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public static class InputTimeFactory implements FieldType {

        @Override
        public View createView(ViewGroup parent, LayoutInflater inflater) {
            return inflater.inflate(LayoutIds.INPUT_TIME, parent, false);
        }

        @Override
        public FormField createField(Context context, JSONObject json,
                                    ContentNode node, FormContext formContext) {
            return new DateField(context, json, node);
        }

        @Override
        public Set<String> getSupportedKeys() {
            return CollectionUtils.setOf("inputtime");
        }
    }

    private void initViews(Context context) {
        this.context = context;

        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(LayoutIds.INPUT_TIME_CONTENT, this, true);

        labelView = (TextView) findViewById(ViewIds.LABEL);
        dateView = (TextView) findViewById(ViewIds.DATE);
        timeView = (TextView) findViewById(ViewIds.TIME);

        pickerButton = findViewById(ViewIds.PICKER_BUTTON);
    }

    /**
     * Formats both parts from the same instant, even when one of the two views is hidden.
     */
    private void updateDisplay() {
        dateView.setText(dateFormat.format(calendar.getTime()));
        timeView.setText(timeFormat.format(calendar.getTime()));
    }

    private void showDatePicker() {
        // For any other context type this is a no-op, so tapping the button does nothing.
        if (context instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) context;

            // Calendar.MONTH is zero-based, so March is 2, and it is passed on unchanged.
            DatePickerFragment newFragment = DatePickerFragment.newInstance(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            newFragment.setOnDateSetListener(this);
            newFragment.show(fragmentActivity.getSupportFragmentManager(), "datePicker");
        }
    }

    private void showTimePicker() {
        if (context instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) context;

            TimePickerFragment newFragment = TimePickerFragment.newInstance(
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE));
            newFragment.setListener(this);
            newFragment.show(fragmentActivity.getSupportFragmentManager(), "timePicker");
        }
    }

    @Override
    public void attachToForm(ThemeManager manager) {
        labelView.setTextColor(manager.getColor(config.optString("labelColor", "label")));
        manager.applyFont(labelView, config.optString("labelFont", "label"));

        Drawable background = ViewStyler.createRoundedBackground(getContext(),
                manager.getColor("inputBackground"),
                manager.getColor("inputBorder"),
                UiHelper.dpToPxRounded(getContext(), 5));
        UiHelper.setViewBackground(this, background);

        int dateTimeColor = manager.getColor(config.optString("valueColor", "value"));
        String dateTimeFontKey = config.optString("valueFont", "value");
        dateView.setTextColor(dateTimeColor);
        timeView.setTextColor(dateTimeColor);
        manager.applyFont(dateView, dateTimeFontKey);
        manager.applyFont(timeView, dateTimeFontKey);
    }

    @Override
    public void onDateSelected(int year, int month, int dayOfMonth) {
        if (fieldState != null) {
            fieldState.setDate(year, month, dayOfMonth);
        }
        // The time picker is chained after the date picker so both parts are picked in one flow;
        // the shown text still changes only through onDateChanged.
        if (timeEnabled) {
            showTimePicker();
        }
    }

    @Override
    public void onDateChanged(Calendar calendar) {
        // Copies year through minute into the existing calendar. Seconds and milliseconds keep the
        // values they had when the calendar was created in init.
        this.calendar.set(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE));
        updateDisplay();
    }

    @Override
    public void onTimeChanged(int hour, int minute) {
        // Only the field state is updated here; the display is refreshed only through
        // onDateChanged.
        if (fieldState != null) {
            fieldState.setTime(hour, minute);
        }
    }

    @Override
    public void init(FormListener formListener, JSONObject config, ContentNode contentNode) {
        this.config = config;

        String rawLabel = config.optString("label", "");
        String label = FieldBindingRegistry.resolveValue(getContext(), rawLabel, contentNode);
        labelView.setText(label);
        // An empty label hides the view, and nothing makes it visible again later.
        if (TextUtils.isEmpty(label)) {
            labelView.setVisibility(View.GONE);
        }

        // Starts at the current date and time; it must exist before updateDisplay and the pickers
        // read it.
        calendar = Calendar.getInstance();
        updateDisplay();

        // Both flags default to true. If both are false, both views are hidden and the button does
        // nothing.
        dateEnabled = config.optBoolean("date", true);
        timeEnabled = config.optBoolean("time", true);

        dateView.setVisibility(dateEnabled ? View.VISIBLE : View.GONE);
        timeView.setVisibility(timeEnabled ? View.VISIBLE : View.GONE);

        pickerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Date takes priority, so the time picker opens directly only for time-only
                // fields.
                if (dateEnabled) {
                    showDatePicker();
                } else if (timeEnabled) {
                    showTimePicker();
                }
            }
        });
    }

    @Override
    public void setFieldState(FormField field) {
        // A null field is accepted; picked values are then not stored anywhere.
        fieldState = (DateField) field;
    }

    @Override
    public FieldListener getFieldStateListener() {
        return this;
    }
}
