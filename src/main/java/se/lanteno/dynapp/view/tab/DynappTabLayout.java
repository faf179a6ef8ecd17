/*
 * Fills the tabs of a Material TabLayout with custom cell views built from a JSON array of tab
 * items, and keeps badge views on those cells current. setContent stores the items, cell key,
 * binding registry, badge config and item key, then calls rebuildTabs. rebuildTabs inflates one
 * cell per existing tab, binds the badge and styles, and sets the cell as the tab's custom view.
 * Tabs must already exist when setContent runs, because indexes with no tab are skipped. With a
 * badge config, an UnreadBroadcastReceiver is registered whose callbacks rebind every tab's badge;
 * it is unregistered without a config or on detach.
 */
package se.lanteno.dynapp.view.tab;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.drawable.DrawableCompat;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.BadgeHelper;
import com.google.android.material.tabs.TabLayout;

import se.lanteno.dynapp.BadgeType;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.UnreadBroadcastReceiver;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonArrayNode;
import se.lanteno.dynapp.content.JsonNode;
import se.lanteno.dynapp.util.ViewUtils;
import timber.log.Timber;

public class DynappTabLayout extends TabLayout {

    private JSONArray tabItems;
    private JSONObject badgeConfig;
    private String contentKey;
    private BindingRegistry styler;
    private String itemKey;

    /**
     * Every callback ignores its arguments and rebinds all badges. The receiver is only registered
     * from rebuildTabs after its null check on tabItems, and updateBadges relies on that.
     */
    private UnreadBroadcastReceiver badgeListener = new UnreadBroadcastReceiver() {
        @Override
        public void onUnreadCountsChanged(Set<String> changedBadges) {
            updateBadges();
        }

        @Override
        public void onItemStateChanged(String itemId) {
            updateBadges();
        }

        @Override
        public void onItemsStateChanged(Set<String> changedIds) {
            updateBadges();
        }
    };

    public DynappTabLayout(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    private void applyIcon(Drawable icon, int index) {
        TabLayout.Tab tab = getTabAt(index);
        if (tab != null) {
            tab.setIcon(icon);
        }
    }

    /**
     * ColorStateList uses the first state set that matches, so colors[0] applies when the tab is
     * not selected and colors[1] when it is selected.
     */
    private ColorStateList createTintList(int[] colors) {
        int[][] states = {
                new int[]{-android.R.attr.state_selected},
                new int[]{android.R.attr.state_selected}
        };
        return new ColorStateList(states, colors);
    }

    /**
     * Resolves the "type", "value" and "override" config strings against the item's data through
     * BindingResolver. It turns the resolved type text into a BadgeType and hands all three values
     * to BadgeHelper to fill the badge view.
     */
    private void bindBadge(View badge, JSONObject badgeConfig, ContentNode item) {

        String badgeTypeVal = badgeConfig.optString("type");
        String badgeFormat = BindingResolver.resolveTextFromString(getContext(), badgeTypeVal, item);
        BadgeType badgeType = BadgeType.fromString(badgeFormat);

        String largeBadge = badgeConfig.optString("value");
        largeBadge = BindingResolver.resolveTextFromString(getContext(), largeBadge, item);

        String smallBadge = badgeConfig.optString("override");
        smallBadge = BindingResolver.resolveTextFromString(getContext(), smallBadge, item);

        BadgeHelper.populateBadge(badge, badgeType, largeBadge, smallBadge);

    }

    private void updateBadges() {

        // Badges are bound onto the tab's custom view, so tabs without one are skipped. Every tab
        // is skipped while no badge config is set.
        for (int i = 0; i < tabItems.length(); i++) {
            TabLayout.Tab tab = getTabAt(i);
            if (tab == null) {
                continue;
            }

            View tabView = tab.getCustomView();
            if (badgeConfig == null || tabView == null) {
                continue;
            }

            JSONObject sourceObject = null;

            // Entries that are not JSON objects bind against an empty object instead of failing.
            JSONObject obj = tabItems.optJSONObject(i);
            if (obj != null) {
                sourceObject = obj;
            } else {
                sourceObject = new JSONObject();
            }

            JsonNode item = new JsonNode(sourceObject);
            bindBadge(tabView, badgeConfig, item);

        }

    }

    /**
     * Only tabs that already exist are filled: if tabItems has 5 entries but the layout has 3
     * tabs, entries 3 and 4 are ignored.
     */
    private void rebuildTabs() {
        if (tabItems == null) {
            return;
        }

        for (int i = 0; i < tabItems.length(); i++) {

            TabLayout.Tab tab = getTabAt(i);
            if (tab == null) {
                continue;
            }

            View content = ViewUtils.inflateCell(this, contentKey, badgeConfig, getContext(), itemKey);

            JSONObject obj = tabItems.optJSONObject(i);
            if (obj == null) {
                obj = new JSONObject();
            }

            JsonNode item = new JsonNode(obj);

            // The badge is bound before the registry styling, so both act on the freshly inflated
            // cell before it becomes the custom view.
            if (badgeConfig != null) {
                bindBadge(content, badgeConfig, item);
            }

            styler.bindAll(getContext(), content, item);

            tab.setCustomView(content);

        }

        // Counts are cleared on every rebuild so that counts from an earlier item set do not carry
        // over.
        badgeListener.clearCounts();

        if (badgeConfig != null) {
            badgeListener.register(getContext());
            // collectBadges receives the badge config wrapped under the "itembadge" key, together
            // with all tab items. A JSONException while building that wrapper is only logged.
            JSONObject headerConfig = new JSONObject();
            try {
                headerConfig.put("itembadge", badgeConfig);
                badgeListener.collectBadges(getContext(), headerConfig, new JsonArrayNode(tabItems));
            } catch (JSONException e) {
                Timber.w(e, "Invalid configuration");
            }
        } else {
            // Without a badge config the receiver is unregistered, so it stops triggering
            // updateBadges.
            badgeListener.unregister(getContext());
        }

    }

    public void setContent(
            JSONArray tabItems,
            String contentKey,
            BindingRegistry styler,
            JSONObject badgeConfiguration,
            String itemKey) {
        this.tabItems = tabItems;
        this.badgeConfig = badgeConfiguration;
        this.contentKey = contentKey;
        this.styler = styler;
        this.itemKey = itemKey;
        rebuildTabs();
    }

    /**
     * Icon i goes to tab i. Null icons are skipped without shifting the others, and applyIcon
     * drops icons that have no matching tab.
     */
    public void setIconTints(List<Drawable> icons, int normalColor, int selectedColor) {
        if (icons == null || icons.isEmpty()) {
            return;
        }

        int[] attrArray = new int[]{
                normalColor,
                selectedColor
        };

        for (int i = 0; i < icons.size(); i++) {
            Drawable icon = icons.get(i);
            if (icon == null) {
                continue;
            }
            ColorStateList tintList = createTintList(attrArray);
            DrawableCompat.setTintList(icon, tintList);
            applyIcon(icon, i);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering on detach stops callbacks into a view that is no longer attached;
        // setContent registers again through rebuildTabs.
        badgeListener.unregister(getContext());
    }

}
