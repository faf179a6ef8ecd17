/*
 * Builds a calendar "insert event" intent from JSON-configured values. create resolves the
 * "startdate", "enddate" and "title" strings through BindingResolver against a content node, and
 * parses both dates with the caller's DateFormat. The optional setters then fill in description,
 * location and all-day. toIntent assembles an ACTION_INSERT intent on the calendar events URI,
 * adding the optional extras only when they hold a value.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;

public class CalendarEvent {
    
    private static final String TAG = "s";

    private String description;
    private String eventLocation;

    // Dates
    private final Date start;
    private final Date end;
    private boolean allDay;
    private final String title;
    
    /**
     * Private, so instances come only from create, which guarantees start and end are parsed Date
     * objects.
     */
    private CalendarEvent(Date start, Date end, String title) {
        this.start = start;
        this.end = end;
        this.title = title;
    }

    private void applyAllDay(Intent intent) {
        if (allDay) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
        }
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so an unset description or location adds no
     * extra at all.
     */
    private void putIfNotEmpty(Intent intent, String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            intent.putExtra(name, value);
        }
    }

    /**
     * A null DateFormat fails fast with IllegalArgumentException before any resolving. A resolved
     * date string the format cannot parse propagates as ParseException, so no half-built event is
     * returned.
     */
    public static CalendarEvent create(Context ctx, DateFormat dateFormat, JSONObject json,
            ContentNode node) throws ParseException {
        if (dateFormat == null) {
            throw new IllegalArgumentException(
                    "Can not create new CalendarEvent without DateFormat.");
        }

        // Dates + title
        Date start = dateFormat.parse(BindingResolver.resolveTextFromString(ctx,
                json.optString("startdate"), node));
        Date end = dateFormat.parse(BindingResolver.resolveTextFromString(ctx,
                json.optString("enddate"), node));
        String title = BindingResolver.resolveTextFromString(ctx,
                json.optString("title"), node);

        return new CalendarEvent(start, end, title);
    }

    public Intent toIntent() {
        if (TextUtils.isEmpty(title)) {
            Log.d(TAG, "Will not create intent to add calendar event without a title.");
        }

        // Begin and end are passed as epoch milliseconds from Date.getTime.
        Intent intent = new Intent(Intent.ACTION_INSERT)//
                .setData(CalendarContract.Events.CONTENT_URI)//
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getTime()) //
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getTime())//
                .putExtra(Events.TITLE, title);

        // Description, location and all day are optional.
        putIfNotEmpty(intent, Events.DESCRIPTION, description);
        putIfNotEmpty(intent, Events.EVENT_LOCATION, eventLocation);
        // Runs last and only puts the all-day extra when the flag is true; with false, no all-day
        // extra is put.
        applyAllDay(intent);

        return intent;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEventLocation(String eventLocation) {
        this.eventLocation = eventLocation;
    }

}
