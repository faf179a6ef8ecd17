/*
 * Shows a month grid of day cells inflated from a layout, with a title, a weekday header and
 * previous/next buttons, and tracks one selected date. Every change to the selected date, the
 * minimized state or the adapter goes through updateCalendar, which repaints the title and each
 * cell's number, colors, event marker and click handler from selectedDate. Day clicks and the
 * navigation methods set selectedDate and notify the DateSelectionListener. Clicks inside the
 * shown month only recolor the old and new cells, while everything else rebuilds the grid. When
 * minimized, the top and bottom content is hidden, the title shows the full date and the arrows
 * step by day instead of by month.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import se.lanteno.dynapp.DrawableIds;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;

public class CalendarView extends FrameLayout {

	/**
	 * Notified with the new date by day clicks and by every next/previous method; may stay null.
	 */
	private DateSelectionListener listener = null;
	/**
	 * Asked once per visible cell during each rebuild whether to draw the event marker; null means
	 * no markers.
	 */
	private EventAdapter adapter = null;
	/**
	 * The single selected day; set to now in the constructor and must stay non-null, because
	 * updateCalendar and the day comparisons pass it to Calendar.setTime.
	 */
	private Date selectedDate = null;

	private int textColor = Color.WHITE;
	private int dayColor = Color.LTGRAY;
	private int eventMarkerColor = Color.WHITE;
	private int selectionMarkerColor = Color.BLUE;
	private int todayMarkerColor = Color.LTGRAY;

	/**
	 * Tinted marker set as the label background of cells with events; it is built in the
	 * constructor, so it exists before the first rebuild can need it.
	 */
	private Drawable markerDrawable;

	/**
	 * Switches the arrows between day and month steps and the title between the full date and
	 * month only.
	 */
	private boolean minimized;

	private final View contentTop, contentBottom;
	/**
	 * Cell currently painted as selected; updateCalendar points it at the cell matching
	 * selectedDate and same-month clicks move it, so the old cell can be repainted without a
	 * rebuild.
	 */
	private FrameLayout selectedView;

	/**
	 * Scratch calendar for navigation arithmetic and for reading the selected month in
	 * updateCalendar; its contents are overwritten on each use.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Scratch pair used only by isSameDay and isSameMonth, each of which overwrites both.
	 */
	private Calendar tempCalendarA = Calendar.getInstance();
	private Calendar tempCalendarB = Calendar.getInstance();

	public CalendarView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the grid layout into this view so every findViewById below resolves against it.
		inflater.inflate(LayoutIds.calendar_view, this, true);
		contentTop = findViewById(ViewIds.calendar_content_top);
		contentBottom = findViewById(ViewIds.calendar_content_bottom);

		findViewById(ViewIds.calendar_previous).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (minimized) {
							previousDay();
						} else {
							previousMonth();
						}
					}
				});
		findViewById(ViewIds.calendar_next).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (minimized) {
							nextDay();
						} else {
							nextMonth();
						}
					}
				});

		// Starts on the current date and time, so today and the selected day coincide at first and
		// the selection color wins.
		selectedDate = new Date();

		setupWeekdays();
		// Order matters: the text color and the marker drawable are set up before updateCalendar
		// paints the cells with them.
		setTextColor(textColor);
		setCalendarEventMarkerColor(eventMarkerColor);
		updateCalendar();

	}

	/**
	 * Returns the grid cells in reading order: 35 cells for five rows, plus seven more for the
	 * sixth row when includeOvereflowRows is set. The order must match the day sequence that
	 * updateCalendar walks.
	 */
	private List<FrameLayout> getDayViews(boolean includeOvereflowRows) {
		List<FrameLayout> ret = new ArrayList<FrameLayout>();
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_1));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_2));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_3));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_4));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_5));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_6));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_7));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_8));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_9));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_10));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_11));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_12));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_13));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_14));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_15));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_16));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_17));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_18));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_19));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_20));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_21));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_22));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_23));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_24));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_25));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_26));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_27));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_28));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_29));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_30));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_31));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_32));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_33));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_34));
		ret.add((FrameLayout) findViewById(ViewIds.calendar_day_35));
		if (includeOvereflowRows) {
			ret.add((FrameLayout) findViewById(ViewIds.calendar_day_36));
			ret.add((FrameLayout) findViewById(ViewIds.calendar_day_37));
			ret.add((FrameLayout) findViewById(ViewIds.calendar_day_38));
			ret.add((FrameLayout) findViewById(ViewIds.calendar_day_39));
			ret.add((FrameLayout) findViewById(ViewIds.calendar_day_40));
			ret.add((FrameLayout) findViewById(ViewIds.calendar_day_41));
			ret.add((FrameLayout) findViewById(ViewIds.calendar_day_42));
		}
		return ret;
	}

	/**
	 * Returns all 42 cell borders plus the sixth-row border, whether visible or not.
	 */
	private List<View> getBorderViews() {
		List<View> ret = new ArrayList<View>();
		ret.add(findViewById(ViewIds.calendar_border_1));
		ret.add(findViewById(ViewIds.calendar_border_2));
		ret.add(findViewById(ViewIds.calendar_border_3));
		ret.add(findViewById(ViewIds.calendar_border_4));
		ret.add(findViewById(ViewIds.calendar_border_5));
		ret.add(findViewById(ViewIds.calendar_border_6));
		ret.add(findViewById(ViewIds.calendar_border_7));
		ret.add(findViewById(ViewIds.calendar_border_8));
		ret.add(findViewById(ViewIds.calendar_border_9));
		ret.add(findViewById(ViewIds.calendar_border_10));
		ret.add(findViewById(ViewIds.calendar_border_11));
		ret.add(findViewById(ViewIds.calendar_border_12));
		ret.add(findViewById(ViewIds.calendar_border_13));
		ret.add(findViewById(ViewIds.calendar_border_14));
		ret.add(findViewById(ViewIds.calendar_border_15));
		ret.add(findViewById(ViewIds.calendar_border_16));
		ret.add(findViewById(ViewIds.calendar_border_17));
		ret.add(findViewById(ViewIds.calendar_border_18));
		ret.add(findViewById(ViewIds.calendar_border_19));
		ret.add(findViewById(ViewIds.calendar_border_20));
		ret.add(findViewById(ViewIds.calendar_border_21));
		ret.add(findViewById(ViewIds.calendar_border_22));
		ret.add(findViewById(ViewIds.calendar_border_23));
		ret.add(findViewById(ViewIds.calendar_border_24));
		ret.add(findViewById(ViewIds.calendar_border_25));
		ret.add(findViewById(ViewIds.calendar_border_26));
		ret.add(findViewById(ViewIds.calendar_border_27));
		ret.add(findViewById(ViewIds.calendar_border_28));
		ret.add(findViewById(ViewIds.calendar_border_29));
		ret.add(findViewById(ViewIds.calendar_border_30));
		ret.add(findViewById(ViewIds.calendar_border_31));
		ret.add(findViewById(ViewIds.calendar_border_32));
		ret.add(findViewById(ViewIds.calendar_border_33));
		ret.add(findViewById(ViewIds.calendar_border_34));
		ret.add(findViewById(ViewIds.calendar_border_35));
		ret.add(findViewById(ViewIds.calendar_border_36));
		ret.add(findViewById(ViewIds.calendar_border_37));
		ret.add(findViewById(ViewIds.calendar_border_38));
		ret.add(findViewById(ViewIds.calendar_border_39));
		ret.add(findViewById(ViewIds.calendar_border_40));
		ret.add(findViewById(ViewIds.calendar_border_41));
		ret.add(findViewById(ViewIds.calendar_border_42));
		ret.add(findViewById(ViewIds.calendar_overflow_border));
		return ret;
	}

	/**
	 * Ordered Sunday to Saturday to line up with the Calendar.SUNDAY-based indexes of
	 * DateFormatSymbols used in setupWeekdays.
	 */
	private List<TextView> getWeekdayLabels() {
		List<TextView> ret = new ArrayList<TextView>();
		ret.add((TextView) findViewById(ViewIds.calendar_weekday_sunday));
		ret.add((TextView) findViewById(ViewIds.calendar_weekday_monday));
		ret.add((TextView) findViewById(ViewIds.calendar_weekday_tuesday));
		ret.add((TextView) findViewById(ViewIds.calendar_weekday_wednesday));
		ret.add((TextView) findViewById(ViewIds.calendar_weekday_thursday));
		ret.add((TextView) findViewById(ViewIds.calendar_weekday_friday));
		ret.add((TextView) findViewById(ViewIds.calendar_weekday_saturday));
		return ret;
	}

	/**
	 * Selection takes precedence over the today marker; for example, if today is selected, the
	 * cell gets selectionMarkerColor.
	 */
	private int getDayBackground(Date date) {
		if (isSameDay(date, selectedDate)) {
			return selectionMarkerColor;
		}
		Date today = new Date();
		if (isSameDay(date, today)) {
			return todayMarkerColor;
		}
		return Color.TRANSPARENT;
	}

	private void updateCalendar() {

		// month walks the grid one day at a time, while calendar holds selectedDate so its year,
		// month and month length can be read.
		Calendar month = Calendar.getInstance();
		calendar.setTime(selectedDate);
		int year = calendar.get(Calendar.YEAR), month1 = calendar
				.get(Calendar.MONTH);

		month.clear();
		month.setTime(selectedDate);
		// Moves month to the first day of the selected month, keeping the time of day from
		// selectedDate.
		month.set(year, month1, 1);

		// Minimized mode shows the full selected date in the title, otherwise only month and year,
		// in the app's current locale.
		String fmt = minimized ? "dd MMMM yyyy" : "MMMM yyyy";
		SimpleDateFormat monthFmt = new SimpleDateFormat(
				fmt, LocalizationManager.getInstance()
						.getLocale());
		TextView tv = (TextView) findViewById(ViewIds.calendar_title);
		tv.setText(monthFmt.format(selectedDate));

		// offset is one more than the number of leading days from the previous month. Sunday
		// (DAY_OF_WEEK 1) maps to 7, Monday to 1 and Saturday to 6, so after stepping back offset
		// - 1 days the first cell is always a Monday.
		int offset = month.get(Calendar.DAY_OF_WEEK) - 1;
		if (offset == 0) {
			offset = 7;
		}
		month.add(Calendar.DATE, -(offset - 1));

		// days is the leading days plus one, plus the month length, so five rows (35 cells)
		// suffice while days is at most 36. Example: a 31-day month starting on Saturday gives 6 +
		// 31 = 37, so the sixth row is shown, while a 30-day one gives 36 and fits in 35 cells.
		int days = offset + calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		boolean overflowRows = (days > 36);
		findViewById(ViewIds.calendar_overflow_row).setVisibility(
				overflowRows ? View.VISIBLE : View.GONE);
		findViewById(ViewIds.calendar_overflow_border).setVisibility(
				overflowRows ? View.VISIBLE : View.GONE);

		// Hidden sixth-row cells are not in this list, so they keep whatever tags and listeners an
		// earlier rebuild gave them.
		for (FrameLayout view : getDayViews(overflowRows)) {
			DayTag tag = new DayTag();
			tag.dayLabel = (TextView) view.findViewById(ViewIds.calendar_day_label);
			int date = month.get(Calendar.DAY_OF_MONTH);
			final Date date2 = month.getTime();
			tag.date = date2;

			// A new listener is created per cell on each rebuild; it reads the date from the
			// view's tag, which is attached below before any click can arrive.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DayTag tag = (DayTag) v.getTag();
					// A cell outside the selected month (a leading or trailing day) changes the
					// shown month, so the grid is rebuilt around it.
					if (!isSameMonth(selectedDate, tag.date)) {
						selectedDate = tag.date;
						updateCalendar();
					} else {
						// selectedDate is updated first, so repainting the old cell compares
						// against the new date and drops its selection color.
						selectedDate = tag.date;
						DayTag oldTag = (DayTag) selectedView.getTag();
						selectedView.setBackgroundColor(getDayBackground(oldTag.date));
						oldTag.dayLabel.setTextColor(getDayTextColor(oldTag.date));

						v.setBackgroundColor(getDayBackground(selectedDate));
						tag.dayLabel.setTextColor(getDayTextColor(selectedDate));
						selectedView = (FrameLayout) v;
					}
					// Notified after the repaint in both branches.
					if (listener != null) {
						listener.onDateSelected(selectedDate);
					}
				}
			});

			// Cells with events get the tinted marker as their label background; the others have
			// it cleared, so reused cells lose earlier markers.
			if (adapter != null && adapter.hasEventOn(date2)) {
				UiHelper.setViewBackground(tag.dayLabel,
						markerDrawable);
			} else {
				UiHelper.setViewBackground(tag.dayLabel, null);
			}
			// Remembers the cell holding the selected date for the in-month click path.
			if (isSameDay(date2, selectedDate)) {
				selectedView = view;
			}
			view.setBackgroundColor(getDayBackground(date2));
			tag.dayLabel.setTextColor(getDayTextColor(date2));
			tag.dayLabel.setText(Integer.toString(date));
			view.setTag(tag);

			// Advances to the next cell's day; Calendar carries over month and year ends.
			month.add(Calendar.DATE, 1);
		}
	}

	/**
	 * Two dates match when year and day of year agree in the scratch calendars' default time zone,
	 * ignoring time of day.
	 */
	private boolean isSameDay(Date dateA, Date dateB) {
		tempCalendarA.setTime(dateA);
		tempCalendarB.setTime(dateB);
		return tempCalendarA.get(Calendar.YEAR) == tempCalendarB
				.get(Calendar.YEAR)
				&& tempCalendarA.get(Calendar.DAY_OF_YEAR) == tempCalendarB
						.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Matches on year and month only.
	 */
	private boolean isSameMonth(Date dateA, Date dateB) {
		tempCalendarA.setTime(dateA);
		tempCalendarB.setTime(dateB);
		return tempCalendarA.get(Calendar.YEAR) == tempCalendarB
				.get(Calendar.YEAR)
				&& tempCalendarA.get(Calendar.MONTH) == tempCalendarB
						.get(Calendar.MONTH);
	}

	private void setupWeekdays() {
		List<TextView> weekdayViews = getWeekdayLabels();
		DateFormatSymbols dfs = new DateFormatSymbols(
				LocalizationManager.getInstance().getLocale());
		// The array is indexed by Calendar.SUNDAY through SATURDAY (1 to 7), so index 0 is
		// skipped.
		String[] weekdays = dfs.getShortWeekdays();
		int index = 1;
		for (TextView view : weekdayViews) {
			view.setText(weekdays[index]);
			++index;
		}
	}

	/**
	 * Selected and today cells get white text over their marker color; days outside the selected
	 * month get dayColor, and the rest get textColor.
	 */
	private int getDayTextColor(Date date) {
		if (isSameDay(date, selectedDate)) {
			return Color.WHITE;
		}
		if (isSameDay(date, new Date())) {
			return Color.WHITE;
		}
		if (!isSameMonth(date, selectedDate)) {
			return dayColor;
		}
		return textColor;
	}

	public EventAdapter getAdapter() {
		return adapter;
	}

	public DateSelectionListener getListener() {
		return listener;
	}

	public Date getSelectedDate() {
		return selectedDate;
	}

	public boolean isMinimized() {
		return minimized;
	}

	/**
	 * Calendar.add carries across month and year boundaries; the listener is told before the grid
	 * is rebuilt.
	 */
	public void nextDay() {
		calendar.setTime(selectedDate);
		calendar.add(Calendar.DATE, 1);
		selectedDate = calendar.getTime();
		if (listener != null) {
			listener.onDateSelected(selectedDate);
		}
		updateCalendar();
	}

	/**
	 * Calendar.add clamps the day to the target month, so 31 January moves to the last day of
	 * February.
	 */
	public void nextMonth() {
		calendar.setTime(selectedDate);
		calendar.add(Calendar.MONTH, 1);
		selectedDate = calendar.getTime();
		if (listener != null) {
			listener.onDateSelected(selectedDate);
		}
		updateCalendar();
	}

	public void previousDay() {
		calendar.setTime(selectedDate);
		calendar.add(Calendar.DATE, -1);
		selectedDate = calendar.getTime();
		if (listener != null) {
			listener.onDateSelected(selectedDate);
		}
		updateCalendar();
	}

	public void previousMonth() {
		calendar.setTime(selectedDate);
		calendar.add(Calendar.MONTH, -1);
		selectedDate = calendar.getTime();
		if (listener != null) {
			listener.onDateSelected(selectedDate);
		}
		updateCalendar();
	}

	/**
	 * Rebuilds only when a different adapter object is given; after the same adapter's events
	 * change, a rebuild needs another path such as setSelectedDate.
	 */
	public void setAdapter(EventAdapter adapter) {
		if (adapter != this.adapter) {
			this.adapter = adapter;
			updateCalendar();
		}
	}

	/**
	 * Includes the sixth-row border even while it is hidden, so it already has the color when
	 * shown.
	 */
	public void setBorderColor(int color) {
		for (View v : getBorderViews()) {
			v.setBackgroundColor(color);
		}
	}

	/**
	 * Loads the marker drawable again and tints it with SRC_ATOP, which keeps the shape's alpha
	 * and replaces its color; cells pick it up only at the next rebuild.
	 */
	public void setCalendarEventMarkerColor(int eventMarkerColor) {
		this.eventMarkerColor = eventMarkerColor;
		markerDrawable = getResources().getDrawable(
				DrawableIds.calendar_event_marker);
		markerDrawable.setColorFilter(this.eventMarkerColor,
				PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * Takes effect at the next rebuild or cell click, since only getDayBackground reads it.
	 */
	public void setCalendarSelectionMarkerColor(
			int selectionMarkerColor) {
		this.selectionMarkerColor = selectionMarkerColor;
	}

	public void setCalendarTodayMarkerColor(int todayMarkerColor) {
		this.todayMarkerColor = todayMarkerColor;
	}

	/**
	 * Colors only the weekday header labels; the dayColor field used for days outside the month is
	 * not changed here.
	 */
	public void setDayColor(int color) {
		for (TextView tv : getWeekdayLabels()) {
			tv.setTextColor(color);
		}
	}

	public void setHeaderColor(int color) {
		findViewById(ViewIds.calendar_header).setBackgroundColor(color);
	}

	public void setListener(DateSelectionListener listener) {
		this.listener = listener;
	}

	/**
	 * Calls with an unchanged state return early; otherwise the top and bottom content is hidden
	 * or shown and the grid is rebuilt so the title format follows.
	 */
	public void setMinimized(boolean minimized) {
		if (this.minimized == minimized) {
			return;
		}

		this.minimized = minimized;
		if (minimized) {
			contentTop.setVisibility(View.GONE);
			contentBottom.setVisibility(View.GONE);
		} else {
			contentTop.setVisibility(View.VISIBLE);
			contentBottom.setVisibility(View.VISIBLE);
		}
		updateCalendar();
	}

	/**
	 * Rebuilds the grid for the month of the given date without notifying the listener; the date
	 * must not be null.
	 */
	public void setSelectedDate(Date selectedDate) {
		this.selectedDate = selectedDate;
		updateCalendar();
	}

	/**
	 * Sets every label, including hidden ones, but the next rebuild recolors cells through
	 * getDayTextColor, which keeps using this textColor for days in the selected month.
	 */
	public void setTextColor(int color) {
		textColor = color;
		for (FrameLayout layout : getDayViews(true)) {
			((TextView) layout.findViewById(ViewIds.calendar_day_label))
					.setTextColor(color);
		}
	}

	public void setTitleColor(int color) {
		((TextView) findViewById(ViewIds.calendar_title))
				.setTextColor(color);
	}

	public interface DateSelectionListener {
		public void onDateSelected(Date date);
	}

	public interface EventAdapter {
		public boolean hasEventOn(Date date);
	}

	/**
	 * Per-cell tag pairing the number label with the date the cell shows, read back by the click
	 * listener.
	 */
	public class DayTag {
		private TextView dayLabel;
		private Date date;
	}

}
