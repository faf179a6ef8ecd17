/*
 * Builds and manages an activity's left navigation drawer from the "leftdraweraction" entry in
 * root.json. load, run by the constructor, does nothing when disabled. Otherwise it reads
 * root.json through a ResourceLoader for the page tag, merges tablet overrides on tablets, and
 * keeps the action and its config JSON only if the action is available. attachToolbar then finds
 * the DrawerLayout, applies the configured width and, when enabled, sets up an
 * ActionBarDrawerToggle whose navigation click opens or closes the drawer. showFragment fills the
 * drawer view with the action's fragment.
 */
package se.lanteno.dynapp.extras;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.DrawableIds;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.StringIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.util.JsonUtils;
import se.lanteno.dynapp.util.ViewUtils;

public class DrawerController {
    private static final String TAG = "b";
    private final AppCompatActivity activity;
    /**
     * Drawer action; null when disabled, when root.json has no drawer entry, on read or parse
     * errors, or when the action is unavailable.
     */
    private Action page;
    /**
     * Config JSON of the drawer action, read by applyWidth for its "width".
     */
    private JSONObject drawerJson;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Fixed at construction. When false, load never sets page, so attachToolbar only refreshes the
     * background.
     */
    private final boolean enabled;
    private final String pageTag;
    private Toolbar toolbar;

    public DrawerController(AppCompatActivity aActivity, String aPageTag, boolean aEnabled) {
        activity = aActivity;
        pageTag = aPageTag;
        enabled = aEnabled;
        load();
    }

    /**
     * Read and parse errors are logged and turned into a null result instead of being thrown.
     */
    private static Action loadDrawerAction(Context aContext, ResourceLoader aResourceLoader) {

        try {
            String requestString = aResourceLoader.readVerifiedString("root.json");
            JSONObject requestJson = new JSONObject(requestString);
            if (ViewUtils.isTablet(aContext)) {
                JSONObject tablet = requestJson.optJSONObject("tablet");
                if (tablet != null) {
                    // On tablets, a "tablet" object, when present, is merged with the full request
                    // through JsonUtils.merge before the drawer key is looked up.
                    requestJson = JsonUtils.merge(tablet, requestJson);
                }
            }
            // getJSONObject throws when the value is not an object; that JSONException is caught
            // below and the method returns null.
            if (!requestJson.has("leftdraweraction")) return null;
            JSONObject navigationAction = requestJson.getJSONObject("leftdraweraction");
            if (navigationAction != null) {
                Action.ActionBuilder actionBuilder = new Action.ActionBuilder();
                actionBuilder.applyLegacyJson(aContext, navigationAction, null);
                // Marks the built action with the drawer screen mode.
                actionBuilder.setAffinity(ScreenMode.DRAWER);
                return actionBuilder.build(aContext);
            }
        } catch (final JSONException e) {
            Log.e(TAG, "Could not parse root.json", e);
        } catch (final IOException e) {
            Log.e(TAG, "Could not open root.json", e);
        }

        return null;
    }

    private void setupDrawerToggle() {
        // The field is copied for the null check, while the click listener reads the field when a
        // click happens.
        DrawerLayout drawerLayout = this.drawerLayout;
        if (drawerLayout != null) {
            drawerToggle = new ActionBarDrawerToggle(
                    activity, drawerLayout, toolbar, StringIds.drawerOpen, StringIds.drawerClose);
            updateToggleIcon();
            // With the drawer indicator disabled, the toggle shows the home-as-up icon set in
            // updateToggleIcon. Toolbar navigation clicks then go to the listener below.
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (DrawerController.this.drawerLayout.isDrawerOpen(Gravity.START)) {
                        DrawerController.this.drawerLayout.closeDrawer(Gravity.START);
                    } else {
                        DrawerController.this.drawerLayout.openDrawer(Gravity.START);
                    }
                }
            });
            // Registers the toggle so the drawer's slide and open or close events reach it.
            this.drawerLayout.setDrawerListener(drawerToggle);
        }
    }

    private void updateToggleIcon() {
        // Icon lookup order: the theme image "drawerIcon", then the bundled drawable; an
        // IOException from the theme counts as no image.
        ThemeManager theme = ThemeManager2.getTheme(activity);
        Drawable icon = null;
        try {
            icon = theme.getImage(activity, "drawerIcon");
        } catch (IOException e) { /* Ignore, use default icon */ }

        if (icon == null) {
            icon = ResourcesCompat.getDrawable(activity.getResources(), DrawableIds.drawerIcon, null);
        }

        if (icon == null) {
            return; // Skip icon customization as we don't have an icon to customize
        }

        // The icon is tinted with the theme's "title" colour; before the toggle exists, only this
        // tint is applied.
        icon.setColorFilter(theme.getColor("title"), PorterDuff.Mode.SRC_ATOP);
        if (drawerToggle != null) {
            drawerToggle.setHomeAsUpIndicator(icon);
            drawerToggle.syncState();
        }
    }

    /**
     * Sets the background of the navigation view from the theme.
     */
    private void updateBackground(ThemeManager theme) {
        View navigationView = activity.findViewById(ViewIds.leftDrawer);
        if (navigationView != null) {
            theme.setBackground(activity, navigationView, "leftDrawerBackground");
        }
    }

    @Deprecated
    public void refreshBackground() {
        // Fetches the theme itself; setBackground does the same work with a theme supplied by the
        // caller.
        ThemeManager theme = ThemeManager2.getTheme(activity);
        updateBackground(theme);
    }

    public void setBackground(ThemeManager theme) {
        updateBackground(theme);
    }

    private void applyWidth() {
        NavigationView navigationView = activity.findViewById(ViewIds.leftDrawer);
        if (navigationView != null && drawerJson != null) {
            // Width is given in dp, and 0 or a missing key keeps the layout's own width. Example:
            // 280 becomes dpToPxRounded(280) pixels wide, full height, anchored at the start edge.
            int width = drawerJson.optInt("width", 0);
            if (width != 0) {
                navigationView.setLayoutParams(new DrawerLayout.LayoutParams(
                        UiHelper.dpToPxRounded(activity, width), DrawerLayout.LayoutParams.MATCH_PARENT, Gravity.START
                ));
            }
        }
    }

    public void closeDrawer() {
        // Closes only a drawer open at the start edge; without a DrawerLayout it does nothing.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    public void showFragment(String aTag) {
        // Does nothing without an action, or when no fragment is created or the drawer view is
        // missing. Otherwise the drawer's content is replaced with the fragment under aTag.
        if (page == null) {
            return;
        }
        Fragment fragment = ActionHandlerProvider.getActionHandler(activity).createFragment(page);
        if (fragment != null && activity.findViewById(ViewIds.leftDrawer) != null) {
            androidx.fragment.app.FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(ViewIds.leftDrawer, fragment, aTag);
            transaction.commit();
        }
    }

    public boolean hasAction() {
        return page != null;
    }

    public void load() {
        // Can be called again to reload. When disabled, page and drawerJson are left as they are.
        if (enabled) {
            ResourceLoader resourceLoader = new ResourceLoader(activity, pageTag);
            page = loadDrawerAction(activity, resourceLoader);
            if (page != null && page.isAvailable(activity)) {
                drawerJson = page.getConfigObject(resourceLoader);
            } else {
                page = null;
            }
        }
    }

    public void onConfigChanged(Configuration aNewConfig) {
        // Only the icon is refreshed, and only once the toggle exists; the new configuration
        // itself is not read.
        if (drawerToggle != null) {
            updateToggleIcon();
        }
    }

    public void syncToggle() {
        // Does nothing until setupDrawerToggle has created the toggle.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    public void attachToolbar(Toolbar aToolbar) {
        // The toolbar is stored first because setupDrawerToggle passes it to the toggle. The
        // DrawerLayout is looked up only when an action exists, so without one closeDrawer and the
        // toggle stay inactive; the background is refreshed either way.
        toolbar = aToolbar;
        if (page != null) {
            drawerLayout = activity.findViewById(ViewIds.drawerLayout);
            applyWidth();

            if (enabled) {
                setupDrawerToggle();
            }
        }
        refreshBackground();
    }
}
