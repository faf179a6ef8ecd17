/*
 * Adds a calendar event from an "add-calendar-event" action. It loads the action's JSON config and
 * picks the content to bind against. It then resolves the date format and the description,
 * location and all-day fields through BindingResolver, builds a CalendarEvent and starts that
 * event's intent. It returns true only when an activity was found and started. A missing config, a
 * parse failure, a null intent or no matching activity each give false.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.CalendarEvent;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.binder.DateFormats;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.CollectionUtils;

public class AddCalendarEventActionHandler extends BaseActionHandler {

	private static final String logTag = "AddCalendarEventActionHandler";
	private static final Set<String> actionNames = CollectionUtils.setOf("add-calendar-event");

	@Override
	protected boolean handleAction(Context context, Action action) {
		JSONObject calendarEventConfig = action.getConfigObject(new ResourceLoader(context));
		if (calendarEventConfig != null) {
			// Selection content takes priority, and the action's own resolved content is the
			// fallback used for every binding below.
			ContentNode content = action.getSelectionContent();
			if (content == null)  {
				content = action.resolveContent(context);
			}

			// The "dateformat" value may itself contain bindings, so it is resolved against the
			// content before the format is looked up.
			DateFormat dateFormat = DateFormats.getFormat(BindingResolver.resolveTextFromString(context, calendarEventConfig.optString("dateformat"), content));
			try {
				CalendarEvent event = CalendarEvent.create(context, dateFormat, calendarEventConfig, content);
				event.setDescription(BindingResolver.resolveTextFromString(context, calendarEventConfig.optString("description"), content));
				event.setEventLocation(BindingResolver.resolveTextFromString(context, calendarEventConfig.optString("location"), content));
                // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or
                // empty "allday" gives false.
                event.setAllDay(Boolean.parseBoolean(BindingResolver.resolveTextFromString(context, calendarEventConfig.optString("allday"), content)));
				Intent intent = event.toIntent();
                // Checking resolveActivity first keeps startActivity from throwing
                // ActivityNotFoundException when no app handles the intent.
                if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                    return true;
                }
			} catch (ParseException e) {
				Log.e(logTag, "Failed to parse CalendarEvent from configuration: " + calendarEventConfig, e);
			}
		} else {
			Log.d(logTag, "Can't add a calendar entry without configuration.");
		}
		return false;
	}

	@Override
	public Set<String> getActionNames() {
		return actionNames;
	}
}
