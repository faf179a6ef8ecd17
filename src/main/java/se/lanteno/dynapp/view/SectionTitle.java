/*
 * Works out the section header text for a list item from the list config. When a "section" object
 * is present, it is resolved as a binding source against the node; otherwise the "sectionkey"
 * value is read from the node. A key the node lacks falls back to the "sectionfallback" source,
 * and a null result falls back to the localized default section title.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.StringIds;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;

public class SectionTitle {
    private static final String LOG_TAG = "n0";

    private Context ctx;
    private JSONObject section;
    private String sectionKey;
    private JSONObject fallbackSection;

    public SectionTitle(Context ctx, JSONObject listConfig) {
        this.ctx = ctx;
        
        section = listConfig.optJSONObject("section");
        // optString gives "" when "sectionkey" is absent, and hasSection treats that as having no
        // key.
        sectionKey = listConfig.optString("sectionkey");
        fallbackSection = loadFallback(listConfig);
    }

    public String resolveSectionTitle(ContentNode node) {
        String title = null;

        try {
            if (section != null) {
                title = BindingResolver.resolveTextFromSource(ctx, section, node);
            } else {
                title = node.requireString(sectionKey);
            }
        } catch (ContentNotFoundException cnfe) {
            // The section key could not be resolved from the node, use the fallback section
            title = BindingResolver.resolveTextFromSource(ctx, fallbackSection, node);
        }

        // Also covers a section or fallback source that resolves to null.
        if (title == null) {
            title = LocalizationManager.getInstance().getString(StringIds.defaultSectionTitle);

            Log.i(LOG_TAG, "Using default fallback value for section");
        }

        return title;
    }

    protected JSONObject loadFallback(JSONObject listConfig) {
        // The value is passed on as null when "sectionfallback" is absent.
        return BindingResolver.toSource(listConfig.optString("sectionfallback", null));
    }

    public boolean hasSection() {
        // True for a non-empty section key or a section object.
        return !TextUtils.isEmpty(sectionKey) || section != null;
    }
}
