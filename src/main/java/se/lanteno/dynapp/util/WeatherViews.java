/*
 * Fills weather forecast views from a ContentNode and maps numeric condition codes to images.
 * bindForecastViews reads the date, condition, temperatures, precipitation, wind and description,
 * and writes each one into its view if the layout has it. Condition codes go through
 * getConditionName for a themed image, with getConditionIconRes as the bundled fallback; both
 * switches use the same code groupings.
 */
package se.lanteno.dynapp.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import se.lanteno.dynapp.DrawableIds;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.StringIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;

public class WeatherViews {
	private static final String TAG = "q";

	public static void bindDayViews(Context context_, ThemeManager theme_, View dayRoot_, ContentNode content_, String units_)
			throws ParseException, ContentNotFoundException {
		// "EEE" renders the parsed date as an abbreviated weekday name in the default locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE");
		bindForecastViews(context_, theme_, dayRoot_, content_, units_, dateFormat);
	}

	/**
	 * Each field is read only when its view exists, so a layout without, say, a wind view needs no
	 * "wind" value. Parse and missing-content exceptions propagate to the caller.
	 */
	public static void bindForecastViews(Context context , ThemeManager theme_, View forecastView_, ContentNode content_, String units_, SimpleDateFormat dateFormat_) throws ParseException, ContentNotFoundException {
		TextView day_ = forecastView_.findViewById(ViewIds.forecast_day);
		ImageView conditionIcon_ = forecastView_.findViewById(ViewIds.forecast_icon);
		TextView highTemp_ = forecastView_.findViewById(ViewIds.forecast_high);
		TextView lowTemp_ = forecastView_.findViewById(ViewIds.forecast_low);
		TextView precipitation_ = forecastView_.findViewById(ViewIds.forecast_precipitation);
		TextView windDesc_ = forecastView_.findViewById(ViewIds.forecast_wind);
		TextView description_ = forecastView_.findViewById(ViewIds.forecast_description);

		// The "date" value must be in yyyy-MM-dd form; any other form makes parse throw
		// ParseException.
		SimpleDateFormat inputFormat_ = new SimpleDateFormat("yyyy-MM-dd");

		if (day_ != null) {
			day_.setText(dateFormat_.format(inputFormat_.parse(content_.requireString("date"))));
		}

		if (conditionIcon_ != null) {
			Drawable image_ = getConditionDrawable(context, theme_, content_.getInt("condition"));
			conditionIcon_.setImageDrawable(image_);
		}
		if (highTemp_ != null) {
			// The string resource receives the raw value and the unit symbol as format arguments;
			// with unknown units the symbol is empty.
			highTemp_.setText(context.getResources().getString(StringIds.temperature_high,
					content_.requireString("high"), getTemperatureUnit(units_)));
		}
		if (lowTemp_ != null) {
			lowTemp_.setText(context.getResources().getString(StringIds.temperature_low,
					content_.requireString("low"), getTemperatureUnit(units_)));
		}
		if (precipitation_ != null) {
			precipitation_.setText(content_.requireString("precipitation"));
		}
		if (windDesc_ != null) {
			windDesc_.setText(content_.requireString("wind"));
		}
		if (description_ != null) {
			description_.setText(content_.requireString("description"));
		}
	}

	public static String getTemperatureUnit(String units_) {
		// Matching ignores case; null or any other unit name yields an empty string, since
		// equalsIgnoreCase(null) is false.
		if ("celsius".equalsIgnoreCase(units_)) {
			return "\u2103";
		} else if ("fahrenheit".equalsIgnoreCase(units_)) {
			return "\u2109";
		} else {
			return "";
		}
	}

	/**
	 * Returns null when the code is unknown and no themed image applies.
	 */
	public static Drawable getConditionDrawable(Context context, ThemeManager theme_, int condition) {
		// Themed image first, bundled icon as fallback
		String conditionName = getConditionName(condition);
		if (conditionName != null) {
			try {
				Drawable image_ = theme_.getImage(context, conditionName);
				if (image_ != null) {
					return image_;
				}
			} catch (IOException e) {
				// A failed themed load is only logged, so control falls through to the bundled
				// icon.
				Log.e(TAG, "Could not load image", e);				
			}
		}
		int drawableId = getConditionIconRes(condition);
		if (drawableId != -1) {
			return context.getResources().getDrawable(drawableId);
		} else {
			return null;
		}
	}

	/**
	 * Codes 1 to 23 map to bundled icons, with several codes sharing one icon (1 and 16 both give
	 * sun). Any other code returns -1, which getConditionDrawable treats as "no icon".
	 */
	public static int getConditionIconRes(int condition) {
		switch (condition) {
		    case 1:
		    case 16:
		      return DrawableIds.sun;
		    case 2:
		      return DrawableIds.fair;
		    case 3:
		    case 17:
		      return DrawableIds.partcloud;
		    case 4:
		      return DrawableIds.cloud;
		    case 5:
		    case 18:
		      return DrawableIds.showers;
		    case 6:
		      return DrawableIds.showers_thunder;
		    case 7:
		    case 12:
		      return DrawableIds.sleet;
		    case 8:
		    case 13:
		    case 19:
		      return DrawableIds.snow;
		    case 9:
		    case 10:
		      return DrawableIds.rain;
		    case 11:
		    case 22:
		      return DrawableIds.rain_thunder;
		    case 14:
		    case 21:
		      return DrawableIds.snow_thunder;
		    case 15:
		      return DrawableIds.fog;
		    case 20:
		    case 23:
		      return DrawableIds.sleet_thunder;
		}
		return -1;
	}

	/**
	 * Uses the same groupings as getConditionIconRes, so a themed image name and its bundled icon
	 * always describe the same condition; outside 1 to 23 it returns null.
	 */
	public static String getConditionName(int condition) {
		switch (condition) {
		    case 1:
		    case 16:
		      return "sun";
		    case 2:
		      return "fair";
		    case 3:
		    case 17:
		      return "partcloud";
		    case 4:
		      return "cloud";
		    case 5:
		    case 18:
		      return "showers";
		    case 6:
		      return "showers_thunder";
		    case 7:
		    case 12:
		      return "sleet";
		    case 8:
		    case 13:
		    case 19:
		      return "snow";
		    case 9:
		    case 10:
		      return "rain";
		    case 11:
		    case 22:
		      return "rain_thunder";
		    case 14:
		    case 21:
		      return "snow_thunder";
		    case 15:
		      return "fog";
		    case 20:
		    case 23:
		      return "sleet_thunder";
		}
		return null;
	}
}
