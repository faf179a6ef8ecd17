/*
 * Holds a date and time in a Calendar and reports each change to an optional DateFieldListener.
 * With a "dateformat" pattern the value is read and written as text in that pattern; without one
 * it is epoch milliseconds. setDate and setTime each replace one half and keep the other, and
 * setValue rebuilds the calendar from text.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;

public class DateField implements FormField {
    public interface DateFieldListener extends FieldListener {
        void onDateChanged(Calendar calendar);
    }

    private static final String tag = "e0";

    private Calendar calendar;
    private SimpleDateFormat format;
    private DateFieldListener listener;

    public DateField(Context context, JSONObject json, ContentNode dataSource) {
        String formatString = json.optString("dateformat", null);
        format = formatString != null ? new SimpleDateFormat(formatString) : null;
        // Starts at the current moment, which stays the value when the JSON has no "value" key.
        calendar = Calendar.getInstance();
        if (json.has("value")) {
            setValue(BindingResolver.resolveTextFromString(context, json.optString("value"), dataSource));
        }
    }

    public void setDate(int year, int month, int dayOfMonth) {
        // Example: with 14:30 set, setDate(y, 0, 5) gives the 5th of the first month at 14:30,
        // since Calendar months count from 0; seconds and milliseconds are kept.
        calendar.set(year, month, dayOfMonth, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        if (listener != null) {
            listener.onDateChanged(calendar);
        }
    }

    @Override
    public boolean isValid() {
        return calendar != null;
    }

    public void setTime(int hourOfDay, int minute) {
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
        if (listener != null) {
            listener.onDateChanged(calendar);
        }
    }

    @Override
    public void refresh() {
        // Needs setListener to have been called first, as there is no null check here.
        listener.onDateChanged(calendar);
    }

    @Override
    public Object getValueOrNull() {
        return getValue();
    }

    @Override
    public void setListener(FieldListener listener2) {
        listener = (DateFieldListener)listener2;
    }

    @Override
    public Object getValue() {
        // Example: the pattern "yyyy-MM-dd" gives a String, while no pattern gives a Long such as
        // 1000 for one second past the epoch.
        if (format != null) {
            return format.format(calendar.getTime());
        } else {
            return calendar.getTimeInMillis();
        }

    }

    @Override
    public void setValue(String newText) {
        // Starts from a fresh calendar set to now, so empty text or text that fails to parse
        // leaves the value at the current moment, not the previous date.
        calendar = Calendar.getInstance();

        if (!TextUtils.isEmpty(newText)) {
            if (format != null) {
                try {
                    calendar.setTime(format.parse(newText));
                } catch (ParseException e) {
                    Log.e(tag, "Could not parse date", e);
                }
            } else {
                try {
                    long time = Long.parseLong(newText);
                    calendar.setTime(new Date(time));
                } catch (NumberFormatException e) {
                    Log.e(tag, "Could not parse date", e);
                }

            }
        }

        if (listener != null) {
            listener.onDateChanged(calendar);
        }
    }
}
