/*
 * A weather forecast cell with a detail layout that adds date and temperature views to the base
 * views and styles them with the tableDetail key.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ViewIds;

public class WeatherDetailForecastCell extends WeatherForecastCell {

	/**
	 * These fields must stay without initializers: bindViews runs from the base constructor before
	 * this class's field initializers, which would reset them to null.
	 */
	private TextView forecastDateView;
	private TextView forecastTempView;

	public WeatherDetailForecastCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void bindViews() {
		super.bindViews();
		forecastDateView = (TextView)findViewById(ViewIds.forecast_date);
		forecastTempView = (TextView)findViewById(ViewIds.forecast_temp);
	}

	@Override
	protected void applyTheme(ThemeManager themer) {
		// The base styles its four views first, then the two extra views get the tableDetail font
		// and color.
		super.applyTheme( themer);
		themer.applyFont(forecastDateView,"tableDetail");
		forecastDateView.setTextColor(themer.getColor("tableDetail"));
		themer.applyFont(forecastTempView,"tableDetail");
		forecastTempView.setTextColor(themer.getColor("tableDetail"));
	}

	@Override
	protected int getLayout() {
		return LayoutIds.weather_detail_forecast_cell;
	}

}
