/*
 * Looks up message strings for the current language. It checks a per-language properties file
 * first, then a default file, and finally falls back to the key itself. A singleton created by
 * init reads the saved or system language, builds a Locale, then loads both property sets through
 * ResourceLoader. The default set starts from a bundled raw resource that a downloaded
 * messages.properties overrides. The system locale-change broadcast, onLocaleChanged and
 * setLanguage all trigger reloads, and each reload after the first sends a language update.
 * replacePlaceholders swaps %{key} tokens for looked-up messages.
 */
package se.lanteno.dynapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.lanteno.dynapp.signature.VerificationException;

public class LocalizationManager implements LocaleListener {
    private static final String TAG = "r0";
    private static LocalizationManager instance;
    private final Context context;

    private final String instanceId;
    /**
     * Captures the whole token including its delimiters, e.g. "%{greeting}", and needs at least
     * one character other than } inside.
     */
    public static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("(%\\{[^}]+\\})");
    private Properties defaultProperties;
    private Properties localizedProperties;
    private String language;
    private Locale locale;

    /**
     * instanceId is created first because recordSyncFile and the loaders in refresh use it. On
     * this first refresh both property fields are still null, so no language update is broadcast.
     */
    private LocalizationManager(Context context) {
        this.instanceId = UUID.randomUUID().toString();
        this.context = context.getApplicationContext();
        ResourceLoader.recordSyncFile(context, this, instanceId);
        refresh();

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refresh();
            }
        };

        // Registered on the application context; a system locale change reruns refresh, which
        // re-reads the saved language before reloading.
        this.context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    private int getMessagesResId() {
        // Only "sv" selects the Swedish bundled file; every other language gets the default raw
        // resource.
        return "sv".equals(language) ? R.raw.messages_sv : R.raw.messages;
    }

    /**
     * Synchronized so one instance is built. A context passed after the first call is ignored.
     */
    public synchronized static void init(Context context) {
        if (instance == null) {
            instance = new LocalizationManager(context);
        }
    }

    /**
     * Throws until init has run, so callers such as UnlockConfig.getErrorMessage depend on init
     * having been called.
     */
    public static LocalizationManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("Localization manager has not been initialized");
        }

        return instance;
    }

    /**
     * On an IOException it logs and returns whatever was loaded, possibly an empty Properties,
     * rather than failing.
     */
    private Properties loadDefaultProperties() {
        Properties properties = new Properties();
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(getMessagesResId());
            properties.load(new InputStreamReader(is, "UTF-8"));
        } catch (IOException e2) {
            // This is a developer error and should not normally occur.
            Log.e(TAG, "Could not load default localization properties.");
        } finally {
            IoUtils.closeQuietly(is);
        }
        return properties;
    }

    private Properties loadLocalizedProperties(ResourceLoader loader) throws IOException {
        // e.g. language "no" gives "messages_no.properties". If that file is absent locally, an
        // empty set is returned, so every lookup falls through to the defaults.
        String langFile = "messages_" + this.language + ".properties";
        if (loader.existsLocally(langFile)) {
            return loadProperties(loader, langFile);
        }
        return new Properties();
    }

    private void reload() {
        // False only on the first load, when neither set has been loaded yet.
        boolean sendMessage = !(defaultProperties == null && localizedProperties == null);

        ResourceLoader loader = new ResourceLoader(context, instanceId);
        try {
            // If a load throws, the field keeps its previous value, so messages from the last
            // successful load stay in use.
            defaultProperties = loadProperties(loader, "messages.properties");
        } catch (IOException e) {
            Log.e(TAG, "Could not load messages", e);
        }
        try {
            localizedProperties = loadLocalizedProperties(loader);
        } catch (IOException e1) {
            Log.e(TAG, "Could not load localized messages for " + language, e1);
        }

        if (sendMessage) {
            // if this is not the first load, send a message to any waiting view
            // to redraw
            LanguageUpdater.sendLanguageUpdate(context);
        }
    }

    private Properties loadProperties(ResourceLoader loader, String resource) throws IOException {
        // The default file starts from the bundled resource, so keys missing from it still
        // resolve. Downloaded values overwrite them on load.
        Properties properties = "messages.properties".equals(resource)
                ? loadDefaultProperties() : new Properties();

        InputStream is = null;
        try {
            // A missing file is recorded as a sync entry for this instance. The method then
            // returns what it already holds: the bundled defaults for messages.properties, or an
            // empty set otherwise.
            if (!loader.existsLocally(resource)) {
                ResourceLoader.recordSyncEntry(context, instanceId, resource);
                return properties;
            }
            is = loader.openStream(resource);
            properties.load(new InputStreamReader(is, "UTF-8"));
        } catch (VerificationException ve) {
            SyncScheduler.syncItem(context, resource);
            Log.e(TAG, "Signature for dataitem is wrong, " + resource, ve);
            throw ve;
        } finally {
            IoUtils.closeQuietly(is);
        }

        return properties;
    }

    /**
     * A stored code is used as stored. Only the system-language fallback goes through
     * normalizeLanguage.
     */
    private void loadSavedLanguage() {
        SharedPreferences prefs = context.getSharedPreferences("currentLanguage",
                Context.MODE_PRIVATE);
        language = prefs.getString("language", null);
        if (TextUtils.isEmpty(language)) {
            language = Locale.getDefault().getLanguage();
            language = normalizeLanguage();
        }
    }

    /**
     * e.g. "nb" or "nn" becomes "no"; any other code, including null, is returned unchanged.
     */
    private String normalizeLanguage() {
        // Both Norwegian variants are mapped to 'no'
        if ("nb".equals(this.language) || "nn".equals(this.language)) {
            return "no";
        }

        return language;
    }

    private void updateLocale() {
        try {
            // The country always comes from the system default, e.g. language "nn" on a device set
            // to country NO gives Locale("no", "NO"). If construction throws, the system default
            // Locale is used.
            locale = new Locale(normalizeLanguage(), Locale.getDefault().getCountry());
        } catch (Exception e1) {
            locale = Locale.getDefault();
            Log.e(TAG, "Could not load locale for " + language, e1);
        }
    }

    /**
     * The argument is ignored; reload keeps using the current language field.
     */
    @Override
    public void onLocaleChanged(String newLanguage) {
        reload();
    }

    /**
     * The order matters: the language must be set before updateLocale and reload, because reload
     * builds the per-language file name from it.
     */
    public void refresh() {
        loadSavedLanguage();
        updateLocale();
        reload();
    }

    /**
     * Resolves the Android resource id to its string, then uses that string as the message key.
     */
    public String getString(int id) {
        return getMessage(context.getString(id));
    }

    /**
     * Never returns null for a non-null key. The lookup goes localized value first, then default
     * value, then the key itself.
     */
    public String getMessage(String message) {
        // Always try to fetch the localized version of a message
        if (localizedProperties != null && localizedProperties.containsKey(message)) {
            return localizedProperties.getProperty(message);
        }

        // Return the value in the default language if the localized language
        // does not exist
        if (defaultProperties != null && defaultProperties.containsKey(message)) {
            return defaultProperties.getProperty(message);
        }

        // Return the message key
        return message;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Null or empty input returns null. Example: "Hi %{name}!" with name mapped to "Ann" gives "Hi
     * Ann!". An unknown key is replaced by the bare key, so "%{x}" becomes "x".
     */
    public String replacePlaceholders(String template) {
        if (TextUtils.isEmpty(template)) {
            return null;
        }

        // Return if there are no placeholders to replace.
        if (!template.contains("%{")) {
            return template;
        }

        StringBuffer result = new StringBuffer();
        Matcher m = PLACEHOLDER_PATTERN.matcher(template);
        while (m.find()) {
            String match = m.group(1);
            // Strips the leading "%{" and the trailing "}" to get the key.
            String value = getMessage(match.substring(2, match.length() - 1));
            if (value == null) {
                value = "";
            }
            // quoteReplacement keeps any $ or \ in message values literal instead of treating them
            // as group references.
            m.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        m.appendTail(result);

        return result.toString();
    }

    /**
     * Set an empty language to use the default system language.
     *             Use unsupported language to use the default language from
     *             messages.properties.
     */
    public void setLanguage(String languageCode) {
        // An empty code means "follow the system". The system language is used now, and the saved
        // preference is removed so later refreshes keep following the system.
        boolean setDefaultLanguage = TextUtils.isEmpty(languageCode);

        if (setDefaultLanguage) {
            languageCode = Locale.getDefault().getLanguage();
        }

        // Compared against the current field as stored, without normalizing the new code.
        if (languageCode.equals(language)) {
            // Don't reload for no reason
            return;
        }

        this.language = languageCode;
        updateLocale();

        SharedPreferences prefs = context.getSharedPreferences("currentLanguage",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        if (setDefaultLanguage) {
            edit.remove("language");
        } else {
            edit.putString("language", languageCode);
        }
        // commit writes synchronously, so the preference is stored before reload runs.
        edit.commit();
        reload();
    }
}
