/*
 * Shows a platform date picker dialog seeded with a start date kept in the fragment arguments, and
 * forwards the date the user sets to an optional DateSetListener.
 */
package se.lanteno.dynapp.view.form;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private DateSetListener listener = null;

    public interface DateSetListener {
        void onDateSelected(int year, int month, int day);
    }

    /**
     * The start date goes into the arguments bundle rather than fields, so the framework can
     * rebuild the dialog with the same date when it recreates the fragment.
     */
    public static DatePickerFragment newInstance(int startYear, int startMonth, int startDay) {
        DatePickerFragment f = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putInt("year", startYear);
        args.putInt("month", startMonth);
        args.putInt("day", startDay);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final int year   = args.getInt("year");
        final int month  = args.getInt("month");
        final int day    = args.getInt("day");
        // The month is passed to DatePickerDialog unchanged, so callers use its zero-based months,
        // and onDateSet reports months the same way.
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // With no listener set, the chosen date is dropped.
        if (listener != null) {
            listener.onDateSelected(year, month, day);
        }
    }

    public void setOnDateSetListener(DateSetListener listener) {
        this.listener = listener;
    }
}
