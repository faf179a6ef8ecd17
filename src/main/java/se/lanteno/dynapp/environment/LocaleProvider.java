/*
 * Exposes the language and country of the LocalizationManager locale under env_locale_language and
 * env_locale_country; any other key yields null.
 */
package se.lanteno.dynapp.environment;

import java.util.Locale;
import java.util.Set;

import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.util.CollectionUtils;

public class LocaleProvider implements EnvironmentValueSource {

    private final Set<String> keys = CollectionUtils.setOf(new String[]{"env_locale_language", "env_locale_country"});

    @Override
    public Set<String> getKeys() {
        return keys;
    }

    @Override
    public String getValue(String key) {
        // Fetched on each call, so a locale change shows up on the next lookup.
        Locale locale = LocalizationManager.getInstance().getLocale();

        if ("env_locale_language".equals(key)) {
            return locale.getLanguage();
        } else if ("env_locale_country".equals(key)) {
            return locale.getCountry();
        }
        return null;
    }
}
