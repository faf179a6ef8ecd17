package se.lanteno.dynapp.view.booking;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.content.JsonNode;
import se.lanteno.dynapp.util.JsonUtils;

public class BookingCellAdapter extends BaseAdapter {

	private static final String
			LOG_TAG = BookingCellAdapter.class.getSimpleName();

	private JSONArray slots;
	private List<String> times;
	private int slotSeconds;
	private Context context;
	private String cellLayout;
	JSONObject layoutConfig;
	private BindingRegistry itemBindings;
	private ThemeManager uiHelper;

	/**
	 * Creates an adapter that can be used with a ListView. The bookings are laid out against a list
	 * of timestamps, and for each time slot getView displays an empty booking view or the booking
	 * that overlaps this slot.
	 * @param context Context of the view
	 * @param layoutConfig Extra configurations, used for styling
	 * @param slotData JSONObject containing a JSONArray with booking json objects, and other data
	 * @param times List of time strings, representing the booking slots
	 * @param slotSeconds length of slot in seconds
	 */
	public BookingCellAdapter(Context context, JSONObject layoutConfig, JSONObject slotData,
							  List<String> times, int slotSeconds) {
		this.context = context;
		this.slotSeconds = slotSeconds;
		this.times = times;
		this.layoutConfig = layoutConfig;
		// times must not be empty. Its first and last entries bound which bookings are kept.
		slots = buildSlots(slotData, times.get(0), times.get(times.size() - 1));

		if (layoutConfig.has("layout")) {
			JSONObject lay = layoutConfig.optJSONObject("layout");
			if (lay != null) {
				cellLayout = lay.optString("cell");
			}
		}

		if (layoutConfig.has("itembindings")) {
			itemBindings = new BindingRegistry(layoutConfig.optJSONArray("itembindings"));
		}

		uiHelper = ThemeManager2.getTheme(context);
	}

	/**
	 * Takes a time string of format HH:mm and converts it to seconds since midnight
	 * @param time
	 * @return the int representation
	 */
	private int toSeconds(String time) {
		// Time represented as seconds since start of day
		int secondsOfDay = Integer.parseInt(time.substring(0, 2)) * 3600 +
				Integer.parseInt(time.substring(3, 5)) * 60;
		return secondsOfDay;
	}

	/**
	 * Inserts empty JSONObjects into the given JSONArray, where getView should display an empty slot.
	 * There are numerous special cases, making this one messy loop.
	 * @param rawAdapterSlots Array containing booking objects, sorted by startInt.
	 * @param firstHour Time string, first slot
	 * @param lastHour Time string, last slot
	 * @return Array containing all given booking objects ordered by starting time, and with empty
	 * JSONObjects marking empty slots in between them.
	 */
	private JSONArray fillSlots(JSONArray rawAdapterSlots, String firstHour, String lastHour) {
		// Add empty elements to fit timeslots between bookings
		// First check where to start and stop adding
		int hourIterator = toSeconds(firstHour);
		// Five minutes are added so the slot starting at lastHour is still emitted. Example: times
		// 08:00 to 09:30 with 1800 seconds give rows at 08:00, 08:30, 09:00 and 09:30, one per
		// entry in times.
		int hourLimit = toSeconds(lastHour) + toSeconds("00:05");
		JSONArray filledArray = new JSONArray();

		if (rawAdapterSlots.length() == 0) {
			// If no bookings, fill everything from start to end with empty objects
			while (hourIterator < hourLimit) {
				filledArray.put(new JSONObject());
				hourIterator += slotSeconds;
			}
		}
		else {
			// One loop fills both bookings and empty slots.
			// Check for booking at hourIterator in every loop iteration.
			// usedEntry is the next index in rawAdapterSlots to be checked
			int usedEntry = 0;
			try {
				// An object that will be appended between booking slots
				JSONObject ongoingObj = new JSONObject();
				ongoingObj.put("ongoing", true);

				JSONObject tempObj;
				JSONObject tempAttributes;
				int tempStartInt;
				int tempEndInt;
				// A booking is placed in the slot that contains its startInt. Bookings starting in
				// an earlier slot, such as overlapping ones, are passed over.
				while (hourIterator < hourLimit) {

					// After the last booking has matched, usedEntry stays on it. Its start is then
					// behind hourIterator, so every remaining slot is empty.
					tempObj = rawAdapterSlots.getJSONObject(usedEntry);
					tempStartInt = tempObj.getInt("startInt");
					while (tempStartInt < hourIterator && usedEntry < rawAdapterSlots.length() - 1) {
						usedEntry++;
						tempObj = rawAdapterSlots.getJSONObject(usedEntry);
						tempStartInt = tempObj.getInt("startInt");
					}
					tempEndInt = tempObj.getInt("endInt");

					if (tempStartInt >= hourIterator && tempStartInt < hourIterator + slotSeconds) {
						// Check if booking's start and end are in the same slot
						if (tempEndInt <= hourIterator + slotSeconds) {
							JSONObject singleObj = new JSONObject(tempObj.toString());
							singleObj.put("singleslot", true);
							filledArray.put(singleObj);
							hourIterator += slotSeconds;
						}
						else {
							// Add first slot containing booking (with onclick on it)
							filledArray.put(tempObj);
							hourIterator += slotSeconds;

							// Add extra slots, if necessary
							while (hourIterator < tempEndInt) {
								// Example with 1800 seconds: a booking from 08:00 to 09:30 gives a
								// first row, one ongoing row for 08:30 and a last row for 09:00.
								// The slot just before endInt is skipped here because lastSlot
								// fills it.
								if (hourIterator + slotSeconds < tempEndInt) {
									tempAttributes = tempObj.getJSONObject("attributes");
									// Ongoing rows carry only the booking's attributes and no id,
									// so they take view type 4 and still get the booking type's
									// colour.
									JSONObject appendingObj = new JSONObject(ongoingObj.toString());
									appendingObj.put("attributes", tempAttributes);

									// Copy ongoingObj, append tempAttributes, add it to the filledArray
									filledArray.put(appendingObj);
								}
								hourIterator += slotSeconds;
							}

							// Add slot that represents end of booking
							JSONObject lastSlot = new JSONObject(tempObj.toString());
							lastSlot.put("lastslot", true);
							filledArray.put(lastSlot);
						}
						// If slots are left to compare, increase usedEntry
						if (usedEntry < rawAdapterSlots.length() - 1) {
							usedEntry++;
						}
					} else {
						filledArray.put(new JSONObject());
						hourIterator += slotSeconds;
					}
				}
			}
			catch (JSONException e) {
				Log.d(LOG_TAG, "Could not add empty objects to jsonArray.", e);
			}
		}
		return filledArray;
	}

	private String getAttributeColor(String bookingType) {
		try {
			JSONObject attrObj = layoutConfig.getJSONObject("attributecolors");
			return attrObj.getString(bookingType);
		}
		catch (JSONException e) {
			return null;
		}
	}

	private String getBookingType(JSONObject obj) {
		try {
			return obj.getJSONObject("attributes").getString("type");
		}
		catch (JSONException e) {
			return "notype";
		}
	}

	/**
	 * Convert data gotten from server to something which can be displayed in the list.
	 * @param slotData JSONObject with a JSONArray field containing booking slots
	 * @param firstHour Time string, first slot
	 * @param lastHour Time string, last slot
	 * @return A new JSONArray which contains booking info, and empty objects for empty slots.
	 * If the bookings could not be read, the unprocessed bookings array or null.
	 */
	private JSONArray buildSlots(JSONObject slotData, String firstHour, String lastHour) {
		JSONArray filledArray = null;
		try {
			filledArray = slotData.getJSONArray("bookings");
			JSONArray rawAdapterSlots = new JSONArray();
			JSONObject tempObj;

			// Get start and end times for the bookings
			for (int i = 0; i < filledArray.length(); i++) {
				// The time of day is taken from index 11 onward, as in an ISO 8601 date-time, and
				// then read as HH:mm.
				int startInt = toSeconds(timePart(filledArray.optJSONObject(i)
						.getString("startTime")));
				int endInt = toSeconds(timePart(filledArray.optJSONObject(i)
						.getString("endTime")));
				// Discard bookings if they are outside view
				if (isWithinHours(startInt, endInt, firstHour, lastHour)) {
					tempObj = filledArray.optJSONObject(i);
					// These keys are written into the booking objects of slotData itself, not into
					// copies.
					tempObj.put("startInt", startInt);
					tempObj.put("endInt", endInt);
					rawAdapterSlots.put(tempObj);
				}
			}
			// Fill rawAdapterSlots with empty objects to fill the empty timeslots
			rawAdapterSlots = JsonUtils.sortByField(rawAdapterSlots, "startInt", true);
			filledArray = fillSlots(rawAdapterSlots, firstHour, lastHour);
		}
		catch (JSONException e) {
			Log.d(LOG_TAG, "Could not parse JSONArray containing bookings.");
		}
		return filledArray;
	}

	private String timePart(String dateTime) {
		return dateTime.substring(11);
	}

	private boolean isWithinHours(int bookingStart, int bookingEnd, String firstHour,
								  String lastHour) {
		int intFirstHour = toSeconds(firstHour);
		int intLastHour = toSeconds(lastHour);
		// Kept only if the booking ends after it starts and lies between firstHour and the end
		// of the slot starting at lastHour.
		return intFirstHour < intLastHour &&
				bookingStart >= intFirstHour && bookingEnd <= intLastHour + slotSeconds
				&& bookingEnd > bookingStart;
	}

	@Override
	public int getCount() {
		return slots != null ? slots.length() : 0;
	}

	@Override
	public Object getItem(int position) {
		return slots != null ? slots.opt(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the five values 0 to 4 returned by getItemViewType.
		return 5;
	}

	@Override
	public int getItemViewType(int position) {
		JSONObject obj = slots.optJSONObject(position);
		// Only rows with an "id" count as booking rows. Ongoing rows and empty objects fall
		// through to 4 or 0.
		if (obj.has("id")) {
			if (obj.has("singleslot")) {
				// Booking that is only taking 1 time slot
				return 1;
			}
			else if (obj.has("lastslot")) {
				// Booking that is taking more than 1 time slot:
				// represents the slot where booking ends.
				return 3;
			}
			// First of many timeslots that contain the same booking
			return 2;
		}
		else if (obj.has("ongoing")) {
			// Booking continues into this slot
			return 4;
		}
		// Empty slot
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject bookingCell = null;
		try {
			bookingCell = slots.getJSONObject(position);
		} catch (JSONException e) {
			Log.d(LOG_TAG, "Could not get current booking.", e);
		}

		if (convertView == null) {
			int resId;
			if (getItemViewType(position) == 1) {
				resId = ActionHandlerProvider.getActionHandler(context)
						.getIntValue(cellLayout, LayoutIds.booking_cell_single);
			} else if (getItemViewType(position) == 2) {
				resId = LayoutIds.booking_cell_first;
			} else if (getItemViewType(position) == 3) {
				resId = LayoutIds.booking_cell_last;
			} else if (getItemViewType(position) == 4) {
				resId = LayoutIds.booking_cell_ongoing;
			} else {
				resId = LayoutIds.booking_cell_empty;
			}
			convertView = ActionHandlerProvider.getActionHandler(context)
					.createView(context, parent, resId, null, null);
		}

		// Without "itembindings" in the config the cell is shown unbound.
		if (itemBindings != null) {
			itemBindings.bindAll(context, convertView, new JsonNode(bookingCell));
		}

		// Set color on background image
		String color = getAttributeColor(getBookingType(bookingCell));
		if (color != null) {
			uiHelper.setBackground(context, convertView.findViewById(ViewIds.cell_background), color);
		}

		// Set time string in the booking view
		TextView timeText = (TextView) convertView.findViewById(ViewIds.time_text);
		// The row position doubles as the index into times, which holds only while fillSlots emits
		// exactly one row per slot step.
		timeText.setText(times.get(position));

		return convertView;
	}

}
