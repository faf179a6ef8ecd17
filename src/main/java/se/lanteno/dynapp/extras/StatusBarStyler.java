/*
 * Colours the status bar, navigation bar, toolbar icons and a bar view from ThemeManager colour
 * keys, and makes the window draw edge to edge. applyColors first tints the toolbar and the bar
 * view. It then collects light-icon flags from the status bar and navigation bar steps and sets
 * them with the layout flags in one setSystemUiVisibility call. The bar, status and toolbar views
 * are looked up by id on first use and cached, and they stay null if the current layout lacks
 * them. applyColors reads whether the support action bar is showing, so its results depend on any
 * earlier applyActionBar call.
 */
package se.lanteno.dynapp.extras;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONObject;

import se.lanteno.dynapp.ActionBarStyle;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.WindowInsets;
import se.lanteno.dynapp.util.ColorUtils;

public class StatusBarStyler {

    private final AppCompatActivity activity;
    private LinearLayout bottomBar;
    private View statusBarView;
    private Toolbar toolbar;

    public StatusBarStyler(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Each init method caches the view only when the lookup finds it, so a null result is looked
     * up again on the next call.
     */
    private void initBottomBar() {
        if (bottomBar == null) {
            bottomBar = (LinearLayout) activity.findViewById(ViewIds.bottomBar);
        }
    }

    private void initStatusBar() {
        if (statusBarView == null) {
            statusBarView = activity.findViewById(ViewIds.statusBar);
        }
    }

    private void initToolbar() {
        if (toolbar == null) {
            toolbar = (Toolbar) activity.findViewById(ViewIds.toolbar);
        }
    }

    /**
     * An empty or null tintKey falls back to "tint", and an empty or null foregroundKey to
     * "title". The bar view takes the tint only while the action bar is showing; otherwise it gets
     * 0, a fully transparent colour. The navigation and overflow icons are tinted with SRC_ATOP,
     * which keeps their shape but replaces their colour.
     */
    private void applyToolbarColors(ThemeManager themes, String tintKey, String foregroundKey) {
        int topTint = themes.getColor(TextUtils.isEmpty(tintKey) ? "tint" : tintKey);
        initBottomBar();
        if (bottomBar != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar.isShowing()) {
                bottomBar.setBackgroundColor(topTint);
            } else {
                bottomBar.setBackgroundColor(0);
            }
        }
        final int navColor;
        if (!TextUtils.isEmpty(foregroundKey)) {
            navColor = themes.getColor(foregroundKey);
        } else {
            navColor = themes.getColor("title");
        }
        initToolbar();
        if (toolbar != null) {
            Drawable navIcon = toolbar.getNavigationIcon();
            if (navIcon != null) {
                navIcon.setColorFilter(navColor, PorterDuff.Mode.SRC_ATOP);
            }
            Drawable overflowIcon = toolbar.getOverflowIcon();
            if (overflowIcon != null) {
                overflowIcon.setColorFilter(navColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    @TargetApi(23)
    private int applyNavigationBar(ThemeManager theme) {
        // Returns View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR when the colour is light on M or later,
        // else 0, for the caller to merge. Without a "softwareNavigationBackground" colour the bar
        // is opaque black.
        int flag = 0;
        int navColor = theme.getColorOrDefault("softwareNavigationBackground", 0xff000000);
        if (Build.VERSION.SDK_INT >= 21) {
            //Only SDK 21 or later
            Window window = activity.getWindow();
            window.setNavigationBarColor(navColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //Dark navigation bar icons on light colors
                if (ColorUtils.isLight(navColor)) {
                    flag |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
            }
        }
        return flag;
    }

    @TargetApi(23)
    private int applyStatusBar(ThemeManager themes) {
        // Returns View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or 0, and paints the statusBar spacer view
        // rather than the window's own status bar colour.
        int flag = 0;
        int topTint = themes.getColor("tint");
        int color;
        if (!themes.hasColor("statusBarColor")) {
            //No status bar color set, default to slightly darker top tint
            color = ColorUtils.darken(topTint, 0.1f);
        } else {
            //Use the theme's status bar color
            color = themes.getColor("statusBarColor");
        }
        initStatusBar();
        if (statusBarView != null) {
            // Dark icons are chosen only on API 23 or later, when the colour is light, and when
            // the action bar shows or an explicit colour is set; in the remaining case the
            // translucent background below is used instead.
            if (Build.VERSION.SDK_INT >= 23 && (activity.getSupportActionBar().isShowing() ||
                    themes.hasColor("statusBarColor")) && ColorUtils.isLight(color)) {
                //Dark status bar icons on light colors
                flag |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                // Without the light-status flag the icons stay light, so a colour derived from the
                // tint is darkened repeatedly with ColorUtils.darken until it is no longer light.
                // An explicit theme colour is kept as given.
                if (!themes.hasColor("statusBarColor")) {
                    //If not set, always ensure dark or default color
                    while(ColorUtils.isLight(color)) {
                        color = ColorUtils.darken(color, 0.05f);
                    }
                }
            }
            //Without a visible action bar or a set color, use a translucent dark background
            if (!activity.getSupportActionBar().isShowing() &&
                    !themes.hasColor("statusBarColor")) {
                statusBarView.setBackgroundColor(Color.parseColor("#40000000"));
            } else {
                statusBarView.setBackgroundColor(color);
            }
        }
        return flag;
    }

    /**
     * Both flag sets are OR'ed before one setSystemUiVisibility call because that call replaces
     * every visibility flag. Setting them separately would drop the earlier light-icon flag and
     * the layout flags that let content draw behind the bars.
     */
    public void applyColors(ThemeManager themes, String tintKey, String foregroundKey) {
        applyToolbarColors(themes, tintKey, foregroundKey);
        int flag = applyStatusBar(themes);
        flag |= applyNavigationBar(themes);
        if (Build.VERSION.SDK_INT >= 21) {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            flag);
        }
    }

    /**
     * A null theme leaves hideactionbar false. The action bar is hidden when that flag is true or
     * the parsed style is HIDDEN, and shown otherwise; show and hide are called only when the
     * state changes. The bar view gets a 4 dp elevation only for the DEFAULT style, and 0 for
     * every other style.
     */
    public void applyActionBar(JSONObject theme) {
        boolean hasHiddenActionBar = false;
        if (theme != null) {
            hasHiddenActionBar = theme.optBoolean("hideactionbar", false);
        }
        ActionBarStyle style = ActionBarStyle.fromJson(theme);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            if (hasHiddenActionBar || style == ActionBarStyle.HIDDEN) {
                //Hide actionbar for current view
                if (actionBar.isShowing()) {
                    actionBar.hide();
                }
            } else {
                if (!actionBar.isShowing()) {
                    actionBar.show();
                }
            }
        }
        initBottomBar();
        if (bottomBar != null) {
            float elevation = 0.0f;
            if (style == ActionBarStyle.DEFAULT) {
                elevation = UiHelper.dpToPxRounded(activity, 4);
            }
            ViewCompat.setElevation(bottomBar, elevation);
        }
    }

    /**
     * On API 21 or later, lets content draw under a transparent status bar and sizes the statusBar
     * spacer view, which the layout is expected to contain, to the top system inset. The listener
     * stores each new inset in WindowInsets and resizes the spacer, returning the insets
     * unconsumed so other views still receive them. The sizing after the listener applies whatever
     * inset WindowInsets already holds until the first dispatch arrives.
     */
    @SuppressLint("NewApi")
    public void setupEdgeToEdge() {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // setStatusBarColor only takes effect with the translucent-status flag cleared and
            // system bar backgrounds enabled.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            View statusBarSpace = activity.findViewById(ViewIds.statusBar);
            ViewCompat.setOnApplyWindowInsetsListener(statusBarSpace, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                    WindowInsets.setTopInset(activity, insets.getSystemWindowInsetTop());
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    lp.height = WindowInsets.getTopInset();
                    view.setLayoutParams(lp);
                    return insets;
                }
            });
            ViewGroup.LayoutParams lp = statusBarSpace.getLayoutParams();
            lp.height = WindowInsets.getTopInset();
            statusBarSpace.setLayoutParams(lp);
        }
    }
}
