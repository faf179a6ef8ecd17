/*
 * Builds and caches a process-wide ThemeManager. Defaults from string-array resources are loaded
 * first. They are overlaid by a JSON theme file read through ResourceLoader, and then by that
 * file's "android" object. Every layer puts entries into the same image, color and font maps, so a
 * later layer overwrites earlier keys. getTheme builds the theme lazily under the class lock, and
 * resetTheme clears it and sends a theme-changed notice so the next getTheme call builds it again.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.extras.ThemeReceiver;
import se.lanteno.dynapp.factory.DefaultContextFactory;

public class ThemeManager2 {

    private static final String TAG = "w1";
    private static ThemeManager theme;

    /**
     * If building throws while nothing is cached, a fresh uncached ThemeManager is returned and
     * the field stays null, so the next call tries again.
     */
    public static synchronized ThemeManager getTheme(final Context context) {
        try {
            if (theme == null) {
                theme = createTheme(context);
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not load theme", e);
            if (theme == null) {
                //Handle the case where there is no theme definition available at all
                return new ThemeManager(context);
            }
        }
        return theme;
    }

    public static ThemeManager createTheme(final Context context) {
        final ThemeManager loader = new ThemeManager(context, new DefaultContextFactory());
        // Records the loader with ResourceLoader under the "themeUpdater" name, the same name the
        // ResourceLoader below is created with.
        ResourceLoader.recordSyncFile(context.getApplicationContext(), loader, "themeUpdater");
        final ResourceLoader resourceLoader = new ResourceLoader(context, "themeUpdater");
        // Defaults go in first so that theme-file values replace them.
        loadDefaultResources(context, loader);
        loadThemeFile(context, resourceLoader, loader);
        return loader;
    }

    private static ThemeManager loadThemeFile(final Context ctx, final ResourceLoader resourceLoader, final ThemeManager css) {
        try {
            String rootContent;
            String theme = "theme.json"; //default theme file
            // A "theme" key in root.json chooses the theme file; otherwise, or with no root.json,
            // "theme.json" is read.
            if (resourceLoader.existsLocally("root.json")) {
                rootContent = resourceLoader.readVerifiedString("root.json");
                //if root.json exists and contains 'theme' tag use that otherwise fallback to default theme.json
                theme = new JSONObject(rootContent).optString("theme", "theme.json");
            }

            // A missing or invalid theme file is caught below and logged, and the defaults already
            // loaded remain.
            JSONObject themeJson = new JSONObject(resourceLoader.readVerifiedString(theme));
            applyThemeJson(ctx, themeJson, css);

            try {
                // getJSONObject throws when "android" is absent or is not an object, and that case
                // is ignored.
                JSONObject platformSpecificTheme = themeJson.getJSONObject("android");
                applyThemeJson(ctx, platformSpecificTheme, css);
            } catch (JSONException e) {
                //ignore - platform specific entry not present
            }

        } catch (Exception e) {
            Log.w(TAG, "Unable to create theme: " + e.getLocalizedMessage() + ", using default theme.");
        }
        return css;
    }

    /**
     * Copies only string values from "images" and "colors". Each "fonts" entry must be an object,
     * which is turned into a TextStyle. Any exception ends the method, so sections already applied
     * stay and later ones are skipped. For example, a non-object font entry stops the remaining
     * fonts.
     */
    private static void applyThemeJson(Context context, JSONObject themeJson, ThemeManager theme) {
        try {
            JSONObject imageCss = themeJson.optJSONObject("images");
            if (imageCss != null) {
                Iterator<String> ids = imageCss.keys();
                while (ids.hasNext()) {
                    String key = ids.next();
                    Object value = imageCss.get(key);
                    if (value instanceof String) {
                        theme.getImagePaths().put(key, imageCss.getString(key));
                    }
                }
            }

            JSONObject colorCss = themeJson.optJSONObject("colors");
            if (colorCss != null) {
                Iterator<String> ids = colorCss.keys();
                while (ids.hasNext()) {
                    String key = ids.next();
                    Object value = colorCss.get(key);
                    if (value instanceof String) {
                        theme.getColorValues().put(key, colorCss.getString(key));
                    }
                }
            }

            // Built before the "fonts" check, so every call lists the font assets, and an
            // IOException here skips the fonts section.
            FontCache fontCache = new FontCache(context);
            JSONObject fontCss = themeJson.optJSONObject("fonts");
            if (fontCss != null) {
                JSONObject fontObject;
                Iterator<String> ids = fontCss.keys();
                while (ids.hasNext()) {
                    String key = ids.next();
                    fontObject = fontCss.getJSONObject(key);
                    theme.getFonts().put(key, TextStyle.fromJson(context, fontCache, fontObject));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to create theme: " + e.getLocalizedMessage() + ", using default theme.");
        }
    }

    /**
     * Each array entry has the form "name|value" and is split at the first pipe only, so values
     * may contain pipes; entries with no pipe are skipped. For example, "primary|#FF0000" maps
     * primary to #FF0000. Font values are JSON objects.
     */
    private static void loadDefaultResources(Context context, ThemeManager cssWrapper) {
        try {
            String[] colors = context.getResources().getStringArray(ResourceIds.FIRST_ID);
            for (String nameValue : colors) {
                String[] values = nameValue.split("\\|", 2);
                if (values.length > 1) {
                    cssWrapper.getColorValues().put(values[0], values[1]);
                }
            }
            String[] images = context.getResources().getStringArray(ResourceIds.THIRD_ID);
            for (String nameValue : images) {
                String[] values = nameValue.split("\\|", 2);
                if (values.length > 1) {
                    cssWrapper.getImagePaths().put(values[0], values[1]);
                }
            }
            try {
                FontCache fontCache = new FontCache(context);
                String[] fonts = context.getResources().getStringArray(ResourceIds.SECOND_ID);
                for (String nameValue : fonts) {
                    String[] values = nameValue.split("\\|", 2);
                    if (values.length > 1) {
                        JSONObject fontObject = new JSONObject(values[1]);
                        cssWrapper.getFonts().put(values[0], TextStyle.fromJson(context, fontCache, fontObject));
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Unable to load default fonts", e);
            } catch (JSONException e) {
                Log.e(TAG, "Unable to load default fonts", e);
            }
        } catch (Resources.NotFoundException e) {
            // A missing colors or images array lands here and skips every step after it, fonts
            // included.
            Log.e(TAG, "Default theme not defined", e);
        }
    }

    /**
     * Clears the cache under the same lock as getTheme and sends the notice after releasing it.
     */
    public static void resetTheme(Context context) {
        synchronized (ThemeManager2.class) {
            theme = null;
        }
        ThemeReceiver.sendThemeChanged(context);
    }
}
