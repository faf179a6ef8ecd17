/*
 * Inflates a forecast layout chosen by getLayout, caches four text views, loads the theme and a
 * weekday formatter, and styles the views, all from the constructor. When items load, WeatherViews
 * binds the forecast content into this view using the stored theme, temperature units and
 * formatter. Subclasses change the layout and add views by overriding getLayout, bindViews and
 * applyTheme, which init calls in that order.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import se.lanteno.dynapp.ActionModel;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.WeatherViews;

public class WeatherForecastCell extends RelativeLayout implements
		TempUnitsListener, ItemsCallback {

	private static final String logTag = WeatherForecastCell.class
			.getSimpleName();

	private TextView dateView;
	private TextView detailView;
	private TextView tempView;
	private TextView conditionView;

	/**
	 * Default unit until setTempUnits replaces it; read only when items load.
	 */
	private String tempUnits = "celsius";
	/**
	 * Formats a date as the full weekday name in the localization manager's locale, for example
	 * Monday for an English locale.
	 */
	private SimpleDateFormat dayFormat;
	private ThemeManager themer;

	public WeatherForecastCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@Override
	public void onItemsLoaded(BindingRegistry bindingRegistry,
			List<ActionModel> items, ContentNode content) {
		// Only content is used; the registry and item list are ignored. Any exception during
		// binding is logged together with the content and not rethrown.
		try {
			WeatherViews.bindForecastViews(getContext(), themer, this, content,
					tempUnits, dayFormat);
		} catch (Exception e) {
			Log.e(logTag, "Could not bind forecast" + content, e);
		}
	}

	protected void bindViews() {
		dateView = (TextView) findViewById(ViewIds.date);

		detailView = (TextView) findViewById(ViewIds.detail);

		tempView = (TextView) findViewById(ViewIds.temp);

		conditionView = (TextView) findViewById(ViewIds.condition);
	}

	protected void init(Context context) {
		// The order matters: the views must exist before bindViews looks them up, and the theme
		// and formatter must be set before applyTheme and any later onItemsLoaded use them.
		LayoutInflater.from(context).inflate(getLayout(), this, true);

		bindViews();

		themer = ThemeManager2.getTheme(context);

		Locale locale = LocalizationManager.getInstance().getLocale();
		dayFormat = new SimpleDateFormat("EEEE", locale);

		applyTheme(themer);
	}

	protected void applyTheme(ThemeManager themer) {
		// Fonts and colors come from paired keys: date, detail and condition take the tableDetail
		// font with the tableText color, while the temperature takes the tableText font with the
		// tableDetail color.
		themer.applyFont(dateView, "tableDetail");
		dateView.setTextColor(themer.getColor("tableText"));

		themer.applyFont(detailView, "tableDetail");
		detailView.setTextColor(themer.getColor("tableText"));

		themer.applyFont(tempView, "tableText");
		tempView.setTextColor(themer.getColor("tableDetail"));

		themer.applyFont(conditionView, "tableDetail");
		conditionView.setTextColor(themer.getColor("tableText"));
	}

	protected int getLayout() {
		return LayoutIds.weather_forecast_cell;
	}

	@Override
	public void setTempUnits(String tempUnits) {
		// Only stores the value; it takes effect at the next onItemsLoaded, and views already
		// bound are not updated by this call.
		this.tempUnits = tempUnits;
	}

}
