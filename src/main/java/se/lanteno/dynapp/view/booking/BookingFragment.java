/*
 * Fetches booking data for several rooms from a configured backend and shows it as one swipeable
 * list per room, with a room title and a menu for jumping to a room. onResume starts the request,
 * which needs the backend callback registered in onStart and unregistered in onStop. A 2xx reply
 * is parsed into bookingsJson, the "rooms" array and roomNames. setupRoomPages then builds one
 * BookingCellAdapter list per room, all sharing the same time slot list. Scrolling any list
 * scrolls the other pages to the same position through RoomPagerAdapter. The add-booking menu item
 * passes the whole bookings JSON on as the content of a configured action.
 */
package se.lanteno.dynapp.view.booking;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.MenuIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.backend.BackendReceiver;
import se.lanteno.dynapp.backend.BackendRequests;
import se.lanteno.dynapp.util.JsonUtils;
import se.lanteno.dynapp.view.BaseContentFragment;
import se.lanteno.dynapp.view.auth.ResultFormat;

/**
 * Room booking. View the bookings of different rooms, and place new bookings.
 */
public class BookingFragment extends BaseContentFragment {

	private static final String
			LOG_TAG = BookingFragment.class.getSimpleName();

	private LinearLayout headerLayout;
	private TextView roomTitle;
	private TextView emptyText;
	private ProgressBar progressBar4;
	private ViewPager roomPager;

	private List<String> roomNames = new ArrayList<String>();
	private JSONObject bookingsJson;
	/**
	 * Holds the "rooms" array of bookingsJson; stays null until a successful parse, and the menu
	 * handlers and setupRoomPages return early while it is null.
	 */
	private JSONArray rooms;

	/**
	 * Set once the rooms were read, so a later onResume rebuilds the pages from memory instead of
	 * requesting the bookings again.
	 */
	private boolean loaded = false;

	public BookingFragment() {
	}

	public static class Factory implements FragmentFactory2 {

		@Override
		public BookingFragment createFragment(Action action) {
			// withAction is applied through the BaseContentFragment reference, then the result is
			// cast back to the subclass it was created as.
			BaseContentFragment fragment = new BookingFragment();
			BaseContentFragment.withAction(fragment, action);
			return (BookingFragment) fragment;
		}

		@Override
		public ScreenMode getMode() {
			return ScreenMode.DETAIL;
		}
	}

	BackendReceiver backendCallback = new BackendReceiver() {
		@Override
		public void onError(String errorMessage) {
			Log.e(LOG_TAG, "Could not connect to backend.");
			hideProgress2();
			showEmptyMessage("No bookings to display");
		}

		@Override
		public void onResult(int statusCode, String result) {
			// Only 2xx codes are parsed; any other code falls through to the error message, but
			// still hides the progress bar at the end.
			if (statusCode >= 200 && statusCode < 300) {
				try {
					// A null body is treated as an empty object, which has no "rooms" array and so
					// ends in the "No bookings" branch.
					bookingsJson = (result != null) ?
						new JSONObject(result) : new JSONObject();
					// Get Array containing the set of rooms with bookings as JSONObjects
					rooms = JsonUtils.getJSONArrayByPath(bookingsJson, "rooms");
					if (rooms != null) {
						// Get the names of the rooms
						for (int i = 0; i < rooms.length(); i++) {
							// Rooms without a name fall back to their index, e.g. the third
							// unnamed room shows as "Room 2"; the list order matches the page
							// order and the context menu ids.
							roomNames.add(rooms.getJSONObject(i).optString("name", "Room " + i));
						}
						loaded = true;
						setupRoomPages();
						// showRoomTitle indexes roomNames, so an empty "rooms" array must not
						// reach it.
						if (!roomNames.isEmpty()) {
							showRoomTitle(roomPager.getCurrentItem());
						}
					} else {
						Log.w(LOG_TAG, "No array found at " + getItemContentKey());
						showEmptyMessage("No bookings to display");
					}
				} catch (JSONException e) {
					Log.e(LOG_TAG, "Could not read result as json array", e);
					showEmptyMessage("No bookings to display");
				}
			} else {
				Log.e(LOG_TAG, "Unexpected status code: " + statusCode);
				showEmptyMessage("Could not fetch bookings");
			}
			// Runs after every branch above, so the spinner is hidden even when parsing fails.
			hideProgress2();
			roomPager.setVisibility(View.VISIBLE);
		}
	};

	private void showEmptyMessage(String text) {
		emptyText.setVisibility(View.VISIBLE);
		emptyText.setText(text);
	}

	/**
	 * Builds a list of times represented as Strings.
	 * The times are based on fields in the bookingsJson, and they contain times in "HH:mm" format,
	 * starting at "openStart" and ending one step before "openEnd". These values are given in the content.
	 * @param slotSeconds the time between one mark in the list and the next, in seconds
	 * @return The built list
	 */
	private List<String> buildTimeSlots(int slotSeconds) {
		// Called before any successful load, this gives an empty list, which setupRoomPages treats
		// as nothing to show.
		if (bookingsJson == null) {
			return new ArrayList<String>();
		}
		List<String> returnList = new ArrayList<String>();
		try {
			String timeStart = bookingsJson.getString("openStart");
			String timeEnd = bookingsJson.getString("openEnd");
			// Time represented as seconds since start of day
			int secondsOfDay = Integer.parseInt(timeStart.substring(0, 2)) * 3600 +
					Integer.parseInt(timeStart.substring(3, 5)) * 60;
			int limit = Integer.parseInt(timeEnd.substring(0, 2)) * 3600 +
					Integer.parseInt(timeEnd.substring(3, 5)) * 60;

			// Build the list of times
			while (secondsOfDay < limit) {
				// Formats seconds back to HH:mm, e.g. 34200 seconds gives 34200 / 3600 = 9 hours
				// and 34200 % 3600 / 60 = 30 minutes, so "09:30".
				returnList.add(String.format("%02d", secondsOfDay / 3600) +
					":" + String.format("%02d", secondsOfDay % 3600 / 60));
				// The end time itself is never added: with openStart "08:00", openEnd "10:00" and
				// a slotSeconds of 1800 the list is 08:00, 08:30, 09:00, 09:30.
				secondsOfDay += slotSeconds;
			}
		}
		catch (Exception e) {
			Log.d(LOG_TAG, "Failed to parse content.", e);
		}
		return returnList;
	}

	private String getConfigString(String key) {
		JSONObject config = getListConfig();
		String value = null;
		if (config != null) {
			// optString with a null fallback lets a missing key be told apart from an empty value.
			value = config.optString(key, null);
		}
		if (value == null) {
			Log.w(LOG_TAG, "No " + key + " in configuration");
		}
		return value;
	}

	/**
	 * Hides the progress bar
	 */
	private void hideProgress2() {
		progressBar4.setVisibility(View.GONE);
	}

	private void loadBookings() {
		String path = getConfigString("path");
		String id = getConfigString("backend");
		// Without both keys no request is made and the progress bar is not shown, so the screen
		// stays empty.
		if (path == null || id == null) {
			return;
		}
		emptyText.setVisibility(View.GONE);
		progressBar4.setVisibility(View.VISIBLE);
		// The reply arrives through backendCallback, which only receives it while registered
		// between onStart and onStop.
		BackendRequests.get(getActivity(), path, backendCallback.getAction(), id,
				ResultFormat.STRING);
	}

	private void showRoomTitle(int page) {
		roomTitle.setText(roomNames.get(page));
	}

	/**
	 * Initializes the ViewPager with one list per room
	 */
	private void setupRoomPages() {
		if (rooms == null) {
			return;
		}
		// Time slot size in seconds
		int stepInterval = bookingsJson.optInt("stepInterval", 0);
		// A missing or zero "stepInterval" would make the slot loop in buildTimeSlots never end,
		// so no pages are built.
		if (stepInterval == 0) return;
		List<String> timeSlots = buildTimeSlots(stepInterval);
		// The adapters need at least one time; without opening hours the pager stays empty too.
		if (timeSlots.isEmpty()) return;

		ArrayList<ListView> roomPages = new ArrayList<ListView>();
		ListView tempList;
		BookingCellAdapter tempAdapter;
		// Every room list is given the same timeSlots list, so row n means the same time on each
		// page, which lets the scroll sync below line up the rooms.
		for (int i = 0; i < rooms.length(); i++) {
			tempList = new ListView(getActivity());
			tempList.setDivider(null);
			tempAdapter = new BookingCellAdapter(getActivity(), getListConfig(),
					rooms.optJSONObject(i), timeSlots, stepInterval);
			tempList.setAdapter(tempAdapter);
			roomPages.add(tempList);
		}
		RoomPagerAdapter pagerAdapter = new RoomPagerAdapter(roomPages);
		roomPager.setAdapter(pagerAdapter);

		// Keeps the header title in step with the page swiped to; page indexes match roomNames
		// indexes.
		roomPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i2) {}
			@Override
			public void onPageSelected(int newPos) {
				// Change room title
				showRoomTitle(newPos);
			}
			@Override
			public void onPageScrollStateChanged(int i) {}
		});

		// There is no way to listen to scrolling of any view in the pager,
		// so keep one scroll listener for each page
		for (final ListView lView : roomPages) {
			lView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
									 int visibleItemCount, int totalItemCount) {
					// When scrolling in one view, scroll to the same spot in the others
					((RoomPagerAdapter) roomPager.getAdapter()).syncScroll(roomPager);
				}
			});
		}
	}

	private void styleHeader(View root, ThemeManager uiHelper) {

		// View pager layout
		RelativeLayout roomPagerLayout = (RelativeLayout) root.findViewById(ViewIds.room_pager_layout);

		headerLayout.setBackgroundColor(Color.parseColor("#ffffff"));
		roomPagerLayout.setBackgroundColor(Color.parseColor("#ff661a"));
		uiHelper.applyFont(roomTitle, "menuTitle");
		roomTitle.setTextColor(Color.parseColor("#ffffff"));
	}

	/**
	 * Item ids are the room indexes given in onCreateContextMenu, so the id is used directly as
	 * the page to show.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (rooms == null) {
			return false;
		}
		int pageNumber = item.getItemId();
		roomPager.setCurrentItem(pageNumber, true);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (rooms == null) {
			return;
		}
		menu.setHeaderTitle("Choose room");
		for (int i = 0; i < rooms.length(); i++) {
			// The room index is used as the item id so onContextItemSelected can map the choice
			// back to a page.
			menu.add(Menu.NONE, i, Menu.NONE, roomNames.get(i));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(MenuIds.booking_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, parent, savedInstanceState);

		// Fill container with layout
		LayoutInflater listViewInflater = inflater;
		View fragView = listViewInflater.inflate(LayoutIds.booking_view,
				(ViewGroup) root.findViewById(ViewIds.content_container), true);

		headerLayout = (LinearLayout) fragView.findViewById(ViewIds.header_layout);
		roomTitle = (TextView) fragView.findViewById(ViewIds.room_title);

		emptyText = (TextView) fragView.findViewById(ViewIds.empty_text);
		progressBar4 = (ProgressBar) fragView.findViewById(ViewIds.progress_bar);

		roomPager = (ViewPager) fragView.findViewById(ViewIds.room_pager);

		// React to clicks on the arrow images
		ImageView leftArrow = (ImageView) fragView.findViewById(ViewIds.left_arrow);
		ImageView rightArrow = (ImageView) fragView.findViewById(ViewIds.right_arrow);
		leftArrow.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
		}});
		// The context menu is registered on the arrow the first time it is clicked and opened
		// right away, listing every room by name.
		rightArrow.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
			// Register menu and open it from here
			BookingFragment.this.registerForContextMenu(v);
			v.showContextMenu();
		}});

		styleHeader(fragView, getToolbarHelper());

		setupContainer(root);

		return root;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Before any data is loaded the menu click is consumed without doing anything.
		if (bookingsJson == null) {
			return true;
		}
		if (item.getItemId() == ViewIds.action_add_booking) {
			// Performs the configured add action on the bookingsJson
			Action.ActionBuilder builder = new Action.ActionBuilder();
			builder.applyLegacyJson(getActivity(),
					getListConfig().optJSONObject("addaction"), null);
			// The full bookings reply, opening hours and rooms included, becomes the content of
			// the add action; FormDialogFragment reads it as its "content" argument.
			builder.setContent(bookingsJson.toString());
			builder.execute(getActivity());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!loaded) {
			loadBookings();
		} else if (roomPager.getAdapter() == null) {
			setupRoomPages();
			if (!roomNames.isEmpty()) {
				showRoomTitle(roomPager.getCurrentItem());
			}
			hideProgress2();
			roomPager.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		backendCallback.register(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		backendCallback.unregister(getActivity());
	}
}
