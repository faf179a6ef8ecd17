package se.lanteno.dynapp.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ActionModel;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;
import se.lanteno.dynapp.util.WeatherViews;

/**
 * Compound view that shows current weather from a content tree. init inflates the layout, caches
 * its child views and applies theme fonts, colours and icons once. setWeather first runs a fresh
 * binding registry over the whole view, using the origin affinity as its state. It then fills the
 * condition icon, wind, precipitation, temperature and description from the "current" node.
 * Missing strings become empty text, so values left over from an earlier call are cleared.
 */
public class WeatherCurrentConditionsView extends LinearLayout {
    private static final String TAG = WeatherCurrentConditionsView.class.getSimpleName();

    private TextView descriptionView;
    private TextView temperatureView;
    private TextView windView;
    private TextView precipitationView;
    private TextView summaryView;
    private ImageView conditionIcon;
    private ThemeManager theme;
    /**
     * Stays UNKNOWN unless setOriginAffinity is called before setWeather, which passes it to the
     * bindings.
     */
    private ScreenMode origin = ScreenMode.UNKNOWN;

    private ImageView windIcon;
    private ImageView precipitationIcon;

    public WeatherCurrentConditionsView(Context context) {
        super(context);
        init(context);
    }

    public WeatherCurrentConditionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * If building a model throws, the models added before it are still registered. A failure on
     * the second model keeps only the location binding, and one on the first leaves the list
     * empty.
     */
    private BindingRegistry buildBindings()
    {
        List<ActionModel> models = new ArrayList<>();
        try
        {
            models.add(lookupBinding("location"));
            // The binding id equals the tag set in init, its action is the literal "view-web" and
            // its image is a lookup of "sourceLink". Its value is null.
            models.add(createBinding(TAG, null, "view-web", "sourceLink"));
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Could not create bindings", e);
        }
        return new BindingRegistry(models);
    }

    /**
     * Uses the same key for the id and the lookup. For example, "location" gives id "location"
     * with the value spec {"type":"lookup","value":"location"} and no action or image spec.
     */
    private ActionModel lookupBinding(String key) throws JSONException
    {
        return createBinding(key, key, null, null);
    }

    /**
     * The action and image specs are built only when their arguments are non-null; otherwise null
     * is passed on. Because org.json's put with a null value removes the key, a null value
     * argument leaves only "type" in the value spec.
     */
    private ActionModel createBinding(String id, String value, String action, String images) throws JSONException
    {
        JSONObject valueSpec = new JSONObject();
        valueSpec.put("type", "lookup");
        valueSpec.put("value", value);

        JSONObject actionSpec = null;
        if (action != null)
        {
            actionSpec = new JSONObject();
            actionSpec.put("type", "literal");
            actionSpec.put("value", action);
        }

        JSONObject imageSpec = null;
        if (images != null) {
            imageSpec = new JSONObject();
            imageSpec.put("type", "lookup");
            imageSpec.put("value", images);
        }

        return new ActionModel(id, valueSpec, actionSpec, imageSpec);
    }

    private void bindViews()
    {
        descriptionView = (TextView) findViewById(ViewIds.description);
        windView = (TextView) findViewById(ViewIds.wind);
        precipitationView = (TextView) findViewById(ViewIds.precipitation);
        temperatureView = (TextView) findViewById(ViewIds.temperature);
        summaryView = (TextView) findViewById(ViewIds.summary);
        conditionIcon = (ImageView) findViewById(ViewIds.condition_icon);

        precipitationIcon = (ImageView) findViewById(ViewIds.icon_precipitation);
        windIcon = (ImageView) findViewById(ViewIds.icon_wind);
    }

    /**
     * Inflating must come before bindViews, which finds the children of the inflated layout; the
     * theme is then applied once, at construction.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(LayoutIds.weather_current_conditions, this, true);
        setOrientation(VERTICAL);

        setTag(TAG);

        bindViews();

        theme = ThemeManager2.getTheme(context);
        applyTheme(theme);
    }

    /**
     * Every setting is guarded by hasFont or hasColor, so a theme without a key keeps the layout's
     * defaults.
     */
    private void applyTheme(ThemeManager theme)
    {
        if (theme.hasFont("tableDetail"))
        {
            theme.applyFont(descriptionView, "tableDetail");
            theme.applyFont(windView, "tableDetail");
            theme.applyFont(precipitationView, "tableDetail");
        }

        // The temperature uses the "weatherTemperature" font and colour if present, or else the
        // "title" font with the "tableText" colour. If the theme has neither font, the temperature
        // keeps the layout's styling.
        if (theme.hasFont("weatherTemperature"))
        {
            theme.applyFont(temperatureView, "weatherTemperature");
            if (theme.hasColor("weatherTemperature"))
                temperatureView.setTextColor(theme.getColor("weatherTemperature"));
        }
        else if (theme.hasFont("title"))
        {
            theme.applyFont(temperatureView, "title");
            if (theme.hasColor("tableText"))
                temperatureView.setTextColor(theme.getColor("tableText"));
        }

        if (theme.hasFont("tableText"))
        {
            theme.applyFont(summaryView, "tableText");
        }
        // The temperature view is left out here; its colour is handled only in the font branches
        // above.
        if (theme.hasColor("tableText"))
        {
            precipitationView.setTextColor(theme.getColor("tableText"));
            windView.setTextColor(theme.getColor("tableText"));
            summaryView.setTextColor(theme.getColor("tableText"));
            descriptionView.setTextColor(theme.getColor("tableText"));
        }

        // A null drawable keeps the layout's icon. An IOException on the wind icon also skips the
        // precipitation icon.
        try
        {
            Drawable drawable = theme.getImage(getContext(), "iconwind");
            if (drawable != null) {
                windIcon.setImageDrawable(drawable);
            }

            drawable = theme.getImage(getContext(), "iconprecipitation");
            if (drawable != null) {
                precipitationIcon.setImageDrawable(drawable);
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "Could not load image", e);
        }
    }

    public void setOriginAffinity(ScreenMode origin) {
        this.origin = origin;
    }

    /**
     * A null root only logs a warning. A ContentNotFoundException is passed to the caller rather
     * than handled.
     */
    public void setWeather(ContentNode root) throws ContentNotFoundException {
        if (root == null) {
            Log.w(TAG, "Null weather");
            return;
        }

        // A new registry is built on every call, so the current origin affinity is the one that
        // gets used.
        BindingRegistry bindings = buildBindings();
        bindings.setState(origin);
        bindings.bindAll(getContext(), this, root);

        ContentNode currentWeather = root.getNode("current");
        
        conditionIcon.setImageDrawable(WeatherViews.getConditionDrawable(getContext(), theme, currentWeather.getInt("condition")));

        String wind = currentWeather.getString("wind");
        // Null becomes "" so that text from an earlier setWeather call does not remain.
        windView.setText(wind != null ? wind:"");

        String precipitation = currentWeather.getString("precipitation");
        precipitationView.setText(precipitation != null ? precipitation:"");

        String temp = currentWeather.getString("temp");
        if (temp != null) {
            // The unit string comes from the root's "tempUnits", not from "current". For example,
            // "12" is followed by whatever WeatherViews returns for that unit.
            temp += WeatherViews.getTemperatureUnit(root.getString("tempUnits"));
            temperatureView.setText(temp);
        } else {
            temperatureView.setText("");
        }

        String description = currentWeather.getString("description");
        descriptionView.setText(description != null ? description : "");
    }
}
