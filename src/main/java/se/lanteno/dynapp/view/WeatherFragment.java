/*
 * Shows current weather conditions and forecasts for the fragment's content item on a themed
 * background. onCreateView inflates the weather layout into the base content container, keeps the
 * two child views and fills them through applyWeather. applyWeather runs again whenever the locale
 * changes. The current conditions view gets list padding on creation and whenever the background
 * changes, and the nested factory creates the fragment for detail mode from an action.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.content.ContentException;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;

public class WeatherFragment extends BaseContentFragment {
    private static final String TAG = WeatherFragment.class.getSimpleName();

    private WeatherForecastsView forecastsView;
    private WeatherCurrentConditionsView currentConditionsView;

    @Override
    public void onLocaleChanged(String locale) {
        super.onLocaleChanged(locale);
        // Re-applies the same content so the views' texts follow the new locale, using the views
        // stored by onCreateView.
        applyWeather();
    }

    @Override
    protected void onBackgroundChanged() {
        // Keeps the current conditions padding in step with the background, as it was set when the
        // view was created.
        applyListPadding(currentConditionsView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        ViewGroup contentContainer = view.findViewById(ViewIds.content);

        FrameLayout weatherView = (FrameLayout) inflater.inflate(
                LayoutIds.weather, contentContainer, true);

        forecastsView = weatherView.findViewById(ViewIds.weatherForecasts);

        currentConditionsView = weatherView.findViewById(ViewIds.weatherCurrentConditions);
        applyListPadding(currentConditionsView);

        ThemeManager2.getTheme(getActivity()).setBackground(
                getActivity(), weatherView, "weatherBackground");

        // Runs after both child views are found, since applyWeather writes into them.
        applyWeather();

        setupContainer(view);

        return view;
    }

    public void applyWeather() {
        // Without content both views are left as inflated and nothing is logged.
        ContentNode content = getContentObject();
        if (content != null) {
            // Each view is filled in its own try block, so a failure in the current conditions
            // still lets the forecasts load.
            try {
                currentConditionsView.setWeather(content);
            } catch (ContentException e) {
                Log.e(TAG, "Could not set current weather conditions", e);
            }
            try {
                forecastsView.setWeather(content);
            } catch (ContentNotFoundException e) {
                Log.e(TAG, "Could not set weather forecasts", e);
            }
        }
    }

    /** A factory responsible for creating weather fragments */
    public static class WeatherFragmentFactory implements FragmentFactory2 {
        @Override
        public ScreenMode getMode() {
            return ScreenMode.DETAIL;
        }

        @Override
        public WeatherFragment createFragment(Action action) {
            WeatherFragment fragment = new WeatherFragment();
            // withAction ties the action to the new fragment, which getContentObject later reads
            // from.
            BaseContentFragment.withAction(fragment, action);
            return fragment;
        }
    }
}
