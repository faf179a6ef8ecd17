/*
 * Shows a weather content node as a list inside the base fragment's content container, with a
 * current-conditions view as the list header and a forecast view as the footer. onCreateView
 * builds and attaches both views, then refreshList creates a WeatherForecastAdapter from the list
 * config, content object, item and view mode, and feeds the same node to both views. A locale
 * change reruns refreshList, and a background change reapplies list padding to the header. The
 * nested factory creates the fragment for detail screen mode.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.content.ContentException;
import se.lanteno.dynapp.content.ContentNode;

public class WeatherDetailFragment extends BaseContentFragment {

	private static final String TAG11 = WeatherDetailFragment.class
			.getSimpleName();
	private WeatherCurrentConditionsView currentConditionsView;
	private WeatherView forecastView;
	private ListView listView;

	private ContentNode getWeather() {
		return getContentObject();
	}

	/**
	 * Requires onCreateView to have run, since it uses listView and both weather views. The scroll
	 * state is saved before the adapter is replaced and restored after, then overridden by a jump
	 * to the adapter's header index unless that is -1.
	 */
	private void refreshList() {
		Parcelable parcelable = listView.onSaveInstanceState();
		JSONObject listConfig = getListConfig();
		SectionedListAdapter listAdapter = new WeatherForecastAdapter(
				getActivity(), listConfig, getContentObject(),
				getContentItem(), getViewMode());

		try {
			currentConditionsView.setWeather(getWeather());
			forecastView.setWeather(getWeather());
		} catch (ContentException e) {
			Log.e(TAG11, "Could not set weather content", e);
			// Ignore
		}

		listView.setAdapter(listAdapter);
		listView.onRestoreInstanceState(parcelable);
		int position = listAdapter.getHeaderIndex();
		if (position != -1) {
			UiHelper.scrollListToPosition(listView,
					position);
		}
		applyListDivider(listView);
	}

	@Override
	public void onLocaleChanged(String locale) {
		super.onLocaleChanged(locale);
		refreshList();
	}

	@Override
	protected void onBackgroundChanged() {
		applyListPadding(currentConditionsView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = super.onCreateView(inflater, container,
				savedInstanceState);
		ViewGroup subContainer = (ViewGroup) contentView
				.findViewById(ViewIds.content_container);
		View v = inflater.inflate(LayoutIds.weather_detail_list,
				subContainer, true);
		listView = (ListView) v.findViewById(android.R.id.list);

		currentConditionsView = new WeatherCurrentConditionsView(getActivity());
		currentConditionsView.setOriginAffinity(getViewMode());
		// -1 is MATCH_PARENT width; the header is 160dp tall, the footer 80dp, and both are padded
		// 8dp on every side.
		currentConditionsView.setLayoutParams(new AbsListView.LayoutParams(-1,
				UiHelper.dpToPxRounded(getActivity(), 160)));
		int pad = UiHelper.dpToPxRounded(getActivity(), 8);
		currentConditionsView.setPadding(pad, pad, pad, pad);
		applyListPadding(currentConditionsView);
		getToolbarHelper().setBackground(getActivity(),
				currentConditionsView, "weatherBackground");
		// The header and footer are added before refreshList calls setAdapter, which older
		// ListView versions require.
		listView.addHeaderView(currentConditionsView);

		forecastView = new WeatherView(getActivity());
		forecastView.setOriginAffinity(getViewMode());
		forecastView.setLayoutParams(new AbsListView.LayoutParams(-1,
				UiHelper.dpToPxRounded(getActivity(), 80)));
		forecastView.setPadding(pad, pad, pad, pad);
		getToolbarHelper().setBackground(getActivity(), forecastView,
				"weatherBackground");
		listView.addFooterView(forecastView);

		refreshList();
		setupContainer(contentView);
		return contentView;
	}

	public static class DetailFragmentFactory implements FragmentFactory2 {
		@Override
		public ScreenMode getMode() {
			return ScreenMode.DETAIL;
		}

		@Override
		public WeatherDetailFragment createFragment(Action action) {
			WeatherDetailFragment fragment = new WeatherDetailFragment();
			// Attaches the action through withAction before returning the new fragment.
			withAction(fragment, action);
			return fragment;
		}
	}

}
