/*
 * Handles the "date-picker" action. It reads request settings from the action's config and works
 * out an output format and a start date. It then either shifts that date by a day operation named
 * in the action parameter or shows a date dialog seeded with it. Both paths publish the formatted
 * result as a scene-scoped event whose id comes from "requestid". Operations sit in a map keyed by
 * their own name() and filled in the constructor, so a new operation only needs registering there.
 */
package se.lanteno.dynapp.action.datepicker;

import android.app.DatePickerDialog;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.action.AsyncCompleteAction;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.binder.DateFormats;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.Scope;
import se.lanteno.dynapp.util.CollectionUtils;

public class DatePickerActionHandler extends AsyncCompleteAction {

	private final static String TAG = DatePickerActionHandler.class.getSimpleName();

	private final static Set<String> SUPPORTED_ACTIONS = CollectionUtils.setOf("date-picker");

	/**
	 * Keyed by DateOperation.name(); a later registration with the same name replaces the earlier
	 * one.
	 */
	private final Map<String, DateOperation> operations = new HashMap<>();

	public DatePickerActionHandler() {
		registerOperation(new AddDateOperation());
		registerOperation(new SubtractDateOperation());
	}

	private void applyOperation(Context context, String eventId, DateFormat format, Calendar calendar, Uri actionUri) {
		// For a parameter such as "date/add?days=3" the last segment picks "add" and days is 3, so
		// the start date moves three days forward, with Calendar.add rolling over month and year
		// ends. A missing segment or days value sends nothing and logs nothing.
		String operationName = actionUri.getLastPathSegment();
		String daysParameter = actionUri.getQueryParameter("days");

		if (!TextUtils.isEmpty(operationName) && !TextUtils.isEmpty(daysParameter)) {
			DateOperation operation = operations.get(operationName);
			if (operation == null) {
				Log.d(TAG, "Unknown date operation, no date sent.");
				return;
			}
			int days;
			try {
				days = Integer.parseInt(daysParameter);
			} catch (NumberFormatException e) {
				Log.d(TAG, "Invalid days parameter, no date sent.");
				return;
			}
			// The calendar passed in is changed here, before formatting with the output format.
			operation.apply(calendar, days);

			sendDateEvent(format.format(calendar.getTime()), eventId, context);
		}
	}

	private void sendDateEvent(String date, String eventId, Context context) {
		// With the default request id "0" the event name becomes "event:datepicker/0/value".
		Event event = new Event(Scope.SCENE, "event:datepicker/" + eventId + "/value", date, true);
		EventBus2.Companion.post(context, event);
	}

	private void registerOperation(DateOperation operation) {
		operations.put(operation.name(), operation);
	}

	private JSONObject getRequestJson(Context context, Action action) {
		JSONObject r = action.getConfigObject(new ResourceLoader(context));

		return r == null ? new JSONObject() : r;
	}

	/**
	 * A null or unparsable start date leaves the calendar at the current time.
	 */
	private Calendar parseStartDate(String startDate, DateFormat format) {
		Calendar calendar = Calendar.getInstance();

		if (startDate != null) {
			try {
				calendar.setTime(format.parse(startDate));
			} catch (ParseException e) {
				Log.d(TAG, "Failed to set start date, falling back to now.");
			}
		}

		return calendar;
	}

	private void showDatePicker(final Context context, final String eventId, final DateFormat format, Calendar calendar, final Action completeAction) {
		new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				// Calendar and the dialog both count months from zero, so the picked values go
				// straight in; the time is set to midnight.
				Calendar dateCal = Calendar.getInstance();
				dateCal.set(year, month, day, 0, 0, 0);

				String formatted = format.format(dateCal.getTime());

				sendDateEvent(formatted, eventId, context);

				// Only the dialog path runs the complete action, after the date event is posted.
				if (completeAction != null) {
					completeAction.execute(context);
				}
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	@Override
	protected boolean handleAction(Context context, Action action) {
		return performAction(context, action, null);
	}

	@Override
	public Set<String> getActionNames() {
		return SUPPORTED_ACTIONS;
	}

	@Override
	protected boolean performAction(Context context, Action action, Action completeAction) {
		ContentNode content = action.resolveContent(context);
		JSONObject requestJson = getRequestJson(context, action);

		// Absent keys fall back: request id "0", output pattern "yyyy-MM-dd", and the start date
		// is read with the output format unless a usable start format is given.
		String eventId = requestJson.optString("requestid", "0");
		String outDateText = BindingResolver.resolveTextFromString(context, requestJson.optString("outdateformat"), content);
		if (TextUtils.isEmpty(outDateText)) {
			outDateText = "yyyy-MM-dd";
		}

		DateFormat outFormat = DateFormats.getFormat(outDateText);
		DateFormat startFormat = null;
		String startFormatName = BindingResolver.resolveTextFromString(context, requestJson.optString("startdateformat"), content);
		if (!TextUtils.isEmpty(startFormatName)) {
			try {
				startFormat = DateFormats.getFormat(startFormatName);
			} catch (IllegalArgumentException ignored) {
				// an invalid start date format falls back to the output format
			}
		}

		if (startFormat == null) {
			startFormat = outFormat;
		}
		String startDate = BindingResolver.resolveTextFromString(context, requestJson.optString("startdate"), content);

		Calendar calendar = parseStartDate(startDate, startFormat);

		if (!TextUtils.isEmpty(action.getParameter())) {
			applyOperation(context, eventId, outFormat, calendar, Uri.parse(action.getParameter()));
		} else {
			showDatePicker(context, eventId, outFormat, calendar, completeAction);
		}

		// Returns true on every path, including when an operation is unknown or no date is sent.
		return true;
	}
}
