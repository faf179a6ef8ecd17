package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Date;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ViewIds;

/**
 * Month calendar above the list of the selected day's events. Days with events are marked in the
 * calendar, and selecting a date shows that day's events in the list.
 */
public class CalendarFragment extends BaseContentFragment implements CalendarView.DateSelectionListener {
	private CalendarView calendarView;
	private ListView listView;
	private DayEventsAdapter adapter;

	/**
	 * Builds a fresh adapter from the current content for the date selected in the calendar.
	 */
	private void refreshList() {
		final DayEventsAdapter events = new DayEventsAdapter(getActivity(), getListConfig(), getContentObject(),
				getContentItem(), calendarView.getSelectedDate(), getViewMode());
		adapter = events;
		listView.setAdapter(events);
		listView.setOnItemClickListener(events);
		// The calendar repaints its markers only when it gets a new adapter instance.
		calendarView.setAdapter(new CalendarView.EventAdapter() {
			@Override
			public boolean hasEventOn(Date date) {
				return events.hasEventsOn(date);
			}
		});
		applyListDivider(listView);
	}

	@Override
	public void onDateSelected(Date date) {
		if (adapter != null) {
			adapter.selectDate(date);
		}
	}

	@Override
	public void onLocaleChanged(String locale) {
		super.onLocaleChanged(locale);
		refreshList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = super.onCreateView(inflater, container, savedInstanceState);
		ViewGroup subContainer = (ViewGroup) contentView.findViewById(ViewIds.content_container);

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);

		calendarView = new CalendarView(getActivity());
		calendarView.setListener(this);
		layout.addView(calendarView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		listView = new ListView(getActivity());
		layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		subContainer.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		refreshList();
		setupContainer(contentView);
		return contentView;
	}

	public static class CalendarFragmentFactory implements FragmentFactory2 {
		@Override
		public ScreenMode getMode() {
			return ScreenMode.DETAIL;
		}

		@Override
		public CalendarFragment createFragment(Action action) {
			CalendarFragment fragment = new CalendarFragment();
			withAction(fragment, action);
			return fragment;
		}
	}
}
