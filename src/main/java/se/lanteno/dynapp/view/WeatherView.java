/*
 * A vertical layout that shows weather content. It binds a source caption and a tappable source
 * link through bindings built in code, and shows the "lastUpdated" timestamp as a localized short
 * date and time. The affinity given to setOriginAffinity becomes the binding state at the next
 * setWeather call.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ActionModel;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.StringIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.content.ContentNode;

public class WeatherView extends LinearLayout {

    private static final String TAG = WeatherView.class.getSimpleName();

    private TextView sourceView = null;
    private TextView updatedView = null;

    private ThemeManager theme = null;
    /**
     * Used as the binding state in setWeather; stays UNKNOWN unless setOriginAffinity is called
     * first.
     */
    private ScreenMode originAffinity = ScreenMode.UNKNOWN;

    public WeatherView(Context ctx) {
        super(ctx);
        init(ctx);
    }

    /**
     * Builds two bindings: the caption lookup and the link that opens "view-web" with the
     * looked-up "sourceLink" parameter. If building the JSON fails, whatever was added before the
     * failure is still used.
     */
    private BindingRegistry buildBindings() {
        List<ActionModel> bindings = new ArrayList<>();
        try {
            bindings.add(lookupBinding("sourceCaption"));

            // The link uses TAG as its view key, the same string init sets as this view's tag.
            ActionModel btn = createBinding(TAG, null, "view-web", "sourceLink");
            bindings.add(btn);
        } catch (JSONException e) {
            Log.e(TAG, "Could not create bindings", e);
        }

        return new BindingRegistry(bindings);
    }

    private ActionModel lookupBinding(String key) throws JSONException {
        return createBinding(key, key, null, null);
    }

    /**
     * The text is always a lookup, the action is a literal and the parameter is a lookup; the
     * action and parameter objects are left null when not given. A null text drops the "value"
     * entry, since org.json removes a key when it is put with null.
     */
    private ActionModel createBinding(String view, String text, String action, String parameter) throws JSONException {

        JSONObject t = new JSONObject();
        t.put("type", "lookup");
        t.put("value", text);

        JSONObject a = null;
        if (action != null) {
            a = new JSONObject();
            a.put("type", "literal");
            a.put("value", action);
        }
        JSONObject p = null;
        if (parameter != null) {
            p = new JSONObject();
            p.put("type", "lookup");
            p.put("value", parameter);
        }

        return new ActionModel(view, t, a, p);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(LayoutIds.weather_view, this, true);
        setOrientation(LinearLayout.VERTICAL);

        bindViews();

        // The tag equals TAG, the view key used by the link binding.
        setTag(TAG);

        theme = ThemeManager2.getTheme(context);
        applyTheme(theme);
    }

    private void bindViews() {
        sourceView = findViewById(ViewIds.weather_source);
        updatedView = findViewById(ViewIds.weather_updated);
    }

    private void applyTheme(ThemeManager theme) {
        // Font and colour are applied only for theme keys that exist, so missing keys keep the
        // layout's own styling.
        if (theme.hasFont("tableDetail")) {
            theme.applyFont(updatedView, "tableDetail");
            theme.applyFont(sourceView, "tableDetail");
        }
        if (theme.hasColor("tableText")) {
            updatedView.setTextColor(theme.getColor("tableText"));
            sourceView.setTextColor(theme.getColor("tableText"));
        }
    }

    public void setOriginAffinity(ScreenMode mode) {
        this.originAffinity = mode;
    }

    public void setWeather(ContentNode weather) {
        // A null weather logs and returns, leaving whatever was shown before.
        if (weather == null) {
            Log.w(TAG, "Null weather");
            return;
        }

        // The bindings are rebuilt on every call so the state reflects the current originAffinity.
        BindingRegistry bindings = buildBindings();
        bindings.setState(originAffinity);
        bindings.bindAll(getContext(), this, weather);

        String last = weather.getString("lastUpdated");
        if (last != null) {
            // Expects year-month-day, a literal T, then hour:minute:second, parsed in the device's
            // default time zone and locale. parse(String) ignores trailing text after the seconds.
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                Date d =  sf.parse(last);

                Locale l = LocalizationManager.getInstance().getLocale();

                // Date and time are formatted separately in the app's locale and passed as the two
                // arguments of the weather_last_updated string.
                DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.SHORT, l);
                DateFormat fd = SimpleDateFormat.getTimeInstance(DateFormat.SHORT, l);
                updatedView.setText(getResources().getString(StringIds.weather_last_updated, df.format(d), fd.format(d)));
            } catch (ParseException e) {
                Log.e(TAG, "Could not parse date", e);
                // An unparseable timestamp clears the text instead of showing a stale value.
                updatedView.setText("");
            }
        } else {
            updatedView.setText("");
        }
    }
}
