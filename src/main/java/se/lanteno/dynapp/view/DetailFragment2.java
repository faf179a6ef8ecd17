/*
 * Shows one block of text from the content in a themed TextView and offers the same text through a
 * plain-text share intent. loadArguments reads the alignment and font from the list config and the
 * text from the content, then rebuilds the share intent. applyStyle and updateText then apply
 * those values to the views that onCreateView inflates into the superclass container. A toolbar
 * menu item cycles the text through three sizes relative to a base size. The nested factory builds
 * the fragment for detail screen mode.
 */
package se.lanteno.dynapp.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.MenuIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.util.ViewUtils;

/**
 * Fragment for free flowing text content. Used to display information
 * in detail view.
 */
public class DetailFragment2 extends ShareMenuFragment {

    /**
     * Alignment code from "textAlignment": 1 centers, 2 aligns right, and any other value aligns
     * left.
     */
    private int alignment = 0;

    // Used for font-scaling
    private int textSizeStep = 1;
    /**
     * Pixel size read back after the theme font is applied. cycleTextSize scales from it, so
     * applyStyle must run before the first size change.
     */
    private float baseTextSize;

    private TextView textView;
    private String fontName;
    private View backgroundView;
    private String shareText;
    private String fontKey;


    /**
     * The color from fontKey is set after the optional "textView" color, so the fontKey color is
     * the one that stays.
     */
    private void applyStyle() {
        ThemeManager theme = ThemeManager2.getTheme(getActivity());
        theme.setBackground(getActivity(), backgroundView, "textViewBackground");

        if (theme.hasColor("textView")) {
            textView.setTextColor(theme.getColor("textView"));
        }
        // A null or empty key, for example when there is no list config, falls back to the
        // "textView" style.
        fontKey = TextUtils.isEmpty(fontKey) ? "textView" : fontKey;
        fontName = TextUtils.isEmpty(fontName) ? "textView" : fontName;

        theme.applyFont(textView, fontName);
        textView.setTextColor(theme.getColor(fontKey));
        baseTextSize = textView.getTextSize();
    }

    private void loadArguments() {
        JSONObject config = getListConfig();
        if (config != null) {
            // Missing keys give left alignment and the "textView" font.
            alignment = config.optInt("textAlignment", 0);
            fontName = config.optString("font", "textView");
            fontKey = config.optString("font", "textView");
        }

        // If there is no content, shareText keeps its earlier value.
        Object data = getContent();
        if (data != null) {
            shareText = data.toString();
        }
        // Rebuilt on each load so the share intent always carries the current text.
        onShareMenuReady();
    }

    private void cycleTextSize() {
        // Steps go 1, 2, 0, 1 and so on, starting from 1. With a 40 px base, the sizes are 60 px,
        // 30 px, then 40 px again.
        textSizeStep = (textSizeStep +1) % 3;
        switch (textSizeStep) {
            case 0:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(baseTextSize * 0.75));
                break;
            case 1:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
                break;
            default:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(baseTextSize * 1.50));
                break;
        }
    }

    private void updateText() {

        textView.setText(shareText);

        switch (alignment) {
            case 1:
                textView.setGravity(Gravity.CENTER); break;
            case 2:
                textView.setGravity(Gravity.RIGHT); break;
            default:
                textView.setGravity(Gravity.LEFT);
        }
    }


    /**
     * Reloads the config and content for the new locale before refreshing the view. applyStyle
     * runs last, so baseTextSize is read again after the font is applied.
     */
    @Override
    public void onLocaleChanged(String locale) {
        super.onLocaleChanged(locale);
        loadArguments();
        updateText();
        applyStyle();
    }


    @Override
    protected void onBackgroundChanged() {
        applyListPadding(textView);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading here prepares the share intent before any view exists. onCreateView loads again
        // before styling.
        loadArguments();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The size item is added only when there is a toolbar menu, matching the check in
        // onOptionsItemSelected.
        if (hasToolbarMenu()) {

            inflater.inflate(MenuIds.textSizeMenu, menu);
            MenuItem item = menu.findItem(ViewIds.textSizeMenuItem);
            ViewUtils.tintMenuItem(getToolbarHelper(), item);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup layoutContainer, Bundle savedInstanceState) {

        View container = super.onCreateView(inflater, layoutContainer, savedInstanceState);

        ViewGroup target = (ViewGroup) container.findViewById(ViewIds.contentContainer);
        View listView = inflater.inflate(LayoutIds.detailTextLayout, target, true);

        backgroundView = listView.findViewById(ViewIds.textBackground);
        textView = (TextView) listView.findViewById(ViewIds.detailTextView);
        // Padding is applied again whenever the background changes.
        applyListPadding(textView);

        loadArguments();
        applyStyle();
        updateText();

        if (hasToolbarMenu()) {
            setHasOptionsMenu(true);
        }

        setupContainer(container);
        return container;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (hasToolbarMenu() && ViewIds.textSizeMenuItem == item.getItemId()) {
            cycleTextSize();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onShareMenuReady() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        // A subject is added only when the host is a DynappActivity with a non-empty screen title.
        if (getActivity() instanceof DynappActivity) {
            String appName = ((DynappActivity) getActivity()).getScreenTitle();
            if (appName != null && appName.length() > 0) {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
            }
        }

        setShareIntent(shareIntent);
    }


    public static class DetailFragmentFactory implements FragmentFactory2 {

        @Override
        public ScreenMode getMode() {
            return ScreenMode.DETAIL;
        }

        @Override
        public DetailFragment2 createFragment(Action action) {
            BaseContentFragment fragment = new DetailFragment2();
            // Attaches the action to the new fragment before it is returned.
            BaseContentFragment.withAction(fragment, action);
            return (DetailFragment2) fragment;
        }
    }
}
