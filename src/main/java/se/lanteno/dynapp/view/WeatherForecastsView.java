/*
 * Shows up to four daily forecast rows built from the root's "forecast" array. Each setWeather
 * call removes the old rows and inflates new ones. Rows alternate between two background keys, are
 * filled by WeatherViews.bindDayViews and are then styled from the theme. A row that fails while
 * binding is logged and left out, and the remaining rows are still built.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;
import se.lanteno.dynapp.util.WeatherViews;

public class WeatherForecastsView extends LinearLayout {
    private static final String TAG = WeatherForecastsView.class.getSimpleName();

    public WeatherForecastsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void populateForecasts(ContentNode root) throws ContentNotFoundException {
        // This lookup is outside the per-row try, so a failure here leaves setWeather without
        // adding any rows.
        ContentArray forecasts = root.getArray("forecast");

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ThemeManager theme = ThemeManager2.getTheme(getContext());

        final int ITEM_COUNT = 4;

        // The row count is capped: 6 forecasts give 4 rows, and 2 forecasts give 2.
        for (int i = 0; i < Math.min(forecasts.size(), ITEM_COUNT); i++) {
            View item = li.inflate(LayoutIds.weather_forecast_item, this, false);
            // Indices 0 and 2 use "weatherBackground" and indices 1 and 3 use
            // "weatherBackgroundAlt".
            String bgkey = (i % 2 == 0) ? "weatherBackground" : "weatherBackgroundAlt";
            theme.setBackground(getContext(), item, bgkey);

            try {
                ContentNode forecast = forecasts.get(i);

                // requireString sits inside the try, so a missing "tempUnits" makes each row fail
                // and be logged instead of throwing to the caller.
                WeatherViews.bindDayViews(getContext(), theme,  item, forecast, root.requireString("tempUnits"));

                styleForecastItem(item, theme);
                
                // Adding the row only after binding and styling succeed means a failed row is
                // never shown.
                addView(item);
            } catch (Exception ioe) {
                Log.e(TAG, "Could not populate forecast", ioe);
            }
        }
    }

    /**
     * The day text gets the "tableText" font, and the date and high texts get "tableDetail". All
     * three get the "tableText" colour, and each is set only if the theme defines it.
     */
    private void styleForecastItem(View v, ThemeManager theme)
    {
        TextView days = (TextView) v.findViewById(ViewIds.day_text);
        TextView date = (TextView) v.findViewById(ViewIds.date_text);
        TextView high = (TextView) v.findViewById(ViewIds.high_text);

        if (theme.hasFont("tableText"))
        {
            theme.applyFont(days, "tableText");
        }
        if (theme.hasFont("tableDetail"))
        {
            theme.applyFont(date, "tableDetail");
            theme.applyFont(high, "tableDetail");
        }

        if (theme.hasColor("tableText"))
        {
            days.setTextColor(theme.getColor("tableText"));
            date.setTextColor(theme.getColor("tableText"));
            high.setTextColor(theme.getColor("tableText"));
        }
    }

    public void setWeather(ContentNode root) throws ContentNotFoundException {
        // Clearing first makes repeated calls replace the rows instead of appending to them.
        removeAllViews();

        populateForecasts(root);
    }
}
