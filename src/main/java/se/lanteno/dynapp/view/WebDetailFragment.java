/*
 * Shows one piece of content in a WebView. The content is an http(s) URL, a verified local
 * .htm/.html resource, or an inline HTML string, all held in source, which readArguments fills and
 * loadContent dispatches on. PageClient sends non-http links to other apps and routes PDF links
 * through the docs.google.com viewer. CustomChromeClient drives the progress bar and full-screen
 * custom views. A toolbar item opens a popup with forward, reload and home buttons, and an
 * optional JsBridge is exposed to pages as "DynappInterface" and injected after every page load.
 * Toolbar and share queries read the arguments lazily, so they give answers even before
 * onCreateView has run.
 */
package se.lanteno.dynapp.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.MenuIds;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.StringIds;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.util.UrlUtils;
import se.lanteno.dynapp.util.ViewUtils;
import se.lanteno.dynapp.webbridge.JsBridge;

public class WebDetailFragment extends ShareMenuFragment implements View.OnClickListener {


    /**
     * Holds the URL, resource path or inline HTML to show. A null value means the arguments have
     * not been read yet, which isToolbarHidden and isShareEnabled use as their trigger to call
     * readArguments.
     */
    private String source = null;
    /**
     * Keeps the last applied config value so that updateDynappInterface can detect a switch from
     * enabled to disabled.
     */
    private boolean dynappInterfaceEnabled = false;
    private boolean shareEnabled = true;
    private boolean hideToolbar = false;
    private WebView webView;
    private PopupWindow popupWindow;
    private JsBridge dynappInterface = null;
    private View menuView;
    final private class PageClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {

            // Injects the bridge into every page that finishes loading, but only while the bridge
            // is enabled.
            if (dynappInterface != null) {
                dynappInterface.inject(view);
            }

            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A value starting with "http" covers both http and https. For other schemes,
            // returning false when no app can handle the intent lets the WebView attempt the load
            // itself.
            if (url != null && !url.startsWith("http")) {
                // Non-http schemes are handed over to other apps
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the component and selector leaves the intent to be resolved only by
                    // its data and the browsable category.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    getActivity().startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }

            if (url != null && url.endsWith(".pdf")) {
                if (url.contains("://")) {
                    try {
                        url = URLEncoder.encode(url, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        //no UTF-8!? probably a somewhat smaller problem
                    }
                }
                WebView gdocs = webView;
                gdocs.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
                return true;
            }
            return false;
        }

    }
    private final class CustomChromeClient extends WebChromeClient {
        private WebChromeClient.CustomViewCallback customViewCallback = null;
        private FrameLayout customViewContainer;

        @Override
        public void onProgressChanged(WebView webView, int progress) {
            super.onProgressChanged(webView, progress);
            // The bar is made visible on every update and hidden and reset once progress equals
            // its maximum. With the default maximum of 100, the call reporting 100 hides it.
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress);

            if (progress == progressBar.getMax()) {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
            }
        }

        @Override
        public void onHideCustomView() {
            // Reverses onShowCustomView by taking the black container off the decor view, then
            // tells the WebView that the custom view is gone.
            final FrameLayout decor = (FrameLayout) getActivity().getWindow().getDecorView();
            decor.removeView(customViewContainer);
            customViewContainer = null;

            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
            }
        }

        @Override
        public void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback callback) {
            // Wraps the page's custom view (for example full-screen video) in a black, full-size
            // container placed on the window's decor view, so it covers the whole activity. The
            // callback is kept for onHideCustomView.
            final FrameLayout decor = (FrameLayout) getActivity().getWindow().getDecorView();
            customViewContainer = new FrameLayout(getActivity().getBaseContext());
            customViewContainer.setBackgroundColor(Color.BLACK);
            customViewContainer.setEnabled(true);
            customViewContainer.addView(view, FrameLayout.LayoutParams.MATCH_PARENT);
            decor.addView(customViewContainer, FrameLayout.LayoutParams.MATCH_PARENT);
            customViewCallback = callback;

        }
    }
    private static final int DYNAMIC_MENU_ID = ViewIds.moreMenuItem;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // The popup is rebuilt every time the menu is created. If the toolbar is hidden or has no
        // menu, popupWindow stays as it was, possibly null.
        if (hasToolbarMenu() && !isToolbarHidden()) {
            inflater.inflate(MenuIds.webDetail, menu);
            final MenuItem item = menu.findItem(DYNAMIC_MENU_ID);
            ViewUtils.tintMenuItem(getToolbarHelper(), item);


            //This popup is a three-dot style menu..
            popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            if (menuView != null) {
                // Together with setOutsideTouchable(true), a touch outside the popup arrives as
                // ACTION_OUTSIDE and closes it.
                menuView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                            popupWindow.dismiss();
                            return true;
                        }

                        return false;
                    }
                });
            }
            popupWindow.setOutsideTouchable(true);
        }
    }
    private ImageButton forwardButton;
    @Override
    public void onClick(View v) {
        // The popup may still respond after the web view has been released;
        // such events only close the popup.
        if (webView == null) {
            // Every click ends by dismissing the popup, including clicks that arrive after
            // onDestroy has set webView to null.
            popupWindow.dismiss();
            return;
        }
        if (v.getId() == ViewIds.forwardButton) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        } else if (v.getId() == ViewIds.reloadButton) {
            webView.reload();
        } else if (v.getId() == ViewIds.homeButton) {
            // Home reloads the configured source from scratch instead of stepping through web
            // history.
            loadContent();
        }

        //close the popup menu as soon as action is selected.
        popupWindow.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == DYNAMIC_MENU_ID) {
            if (webView != null) {
                // The forward button's state is refreshed just before the popup appears: alpha
                // 0.54 when forward navigation is possible, and a dimmer 0.26 when it is not.
                forwardButton.setEnabled(webView.canGoForward());
                float alpha = webView.canGoForward() ? 0.54f : 0.26f;
                forwardButton.setAlpha(alpha);
            }
            // The popup is anchored under the toolbar view that has the same id as the menu item.
            final View anchorView = getActivity().findViewById(i);
            popupWindow.showAsDropDown(anchorView);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the WebView's history into the bundle. onCreateView restores it from there instead
        // of calling loadContent again.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent e) {
        // The back key navigates the web history first
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyEvent(keyCode, e);
    }


    private void readArguments() {
        // Uses the content URL when it is non-empty and otherwise falls back to resolveContentKey.
        // Sharing defaults to on and hiding the toolbar to off. The options menu is requested only
        // when the toolbar stays visible.
        final JSONObject jsonArguments = getListConfig();
        source = getContentUrl();
        if (source == null || source.isEmpty()) {
            source = resolveContentKey();
        }
        if (jsonArguments != null) {
            jsonArguments.optBoolean("staticpagetitle", false);
            //Sharing resources and resource links defaults to true
            shareEnabled = jsonArguments.optBoolean("shareenabled", true);
            hideToolbar = jsonArguments.optBoolean("hidetoolbar", false);
        }
        if (!hideToolbar) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    protected boolean isToolbarHidden() {
        // Reads the arguments on demand, so the toolbar decision is correct even when asked before
        // onCreateView.
        if (source == null) {
            readArguments();
        }
        return hideToolbar;
    }

    private ProgressBar progressBar;

    private void loadContent() {

        // Dispatch rules: an http PDF goes to an external PDF app, with the web viewer as
        // fallback; any other http URL loads directly; .htm/.html names are read as verified
        // resources; anything else is rendered as inline HTML.
        if (source == null) {
            return;
        }

        if (source.startsWith("http")) {

            if (source.endsWith(".pdf")) {
                final Uri path = Uri.parse(source);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(path, "application/pdf");
                try {
                    getContext().startActivity(intent);
                    // Once an external app has taken the PDF, the hosting activity is closed.
                    getActivity().finish();
                } catch (ActivityNotFoundException e) {
                    //Open in Google Docs then
                    String url = path.toString();
                    if (url.contains("://")) {
                        try {
                            url = URLEncoder.encode(url, "utf-8");
                        } catch (UnsupportedEncodingException e2) {
                            //no UTF-8!? probably a somewhat smaller problem
                        }
                    }
                    webView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
                }
            } else {
                webView.loadUrl(source);
            }
        } else if (source.endsWith(".htm") || source.endsWith(".html")) {
            try {
                final ResourceLoader rl = new ResourceLoader(getActivity(), instanceId);
                final String data = rl.readVerifiedString(source);
                // Base64 encoding stops characters such as '#' or '%' in the HTML from being
                // treated as URL syntax by loadData.
                webView.loadData(Base64.encodeToString(data.getBytes(), Base64.DEFAULT), "text/html; charset=UTF-8", "base64");
            } catch (IOException e) {
                // On a read failure the user sees a localized toast and the WebView keeps its
                // current page.
                Toast.makeText(getActivity(), LocalizationManager.getInstance().getString(StringIds.resourceLoadError), Toast.LENGTH_LONG).show();
            }
        } else {
            webView.loadData(Base64.encodeToString(source.getBytes(), Base64.DEFAULT), "text/html; charset=UTF-8", "base64");
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // The web layout is attached directly inside the base view's content container.
        final View webLayout = inflater.inflate(LayoutIds.webDetail, (ViewGroup)view.findViewById(ViewIds.contentContainer), true);

        progressBar = (ProgressBar) webLayout.findViewById(ViewIds.progressBar);

        webView = (WebView) webLayout.findViewById(ViewIds.webView);

        //WebView may have obscured the Progress bar and contextual views - so compensate for
        //top bar
        appliedTopMargin = 0;
        // The new views carry no offset yet, so the counter is reset before the display position
        // is applied.
        applyTopMargins();

        //this is a three-dot style menu - really just another popup
        menuView = inflater.inflate(LayoutIds.webPopupMenu, (ViewGroup)view.findViewById(ViewIds.contentContainer), false);
        forwardButton = (ImageButton) menuView.findViewById(ViewIds.forwardButton);
        final ImageButton reloadButton = (ImageButton) menuView.findViewById(ViewIds.reloadButton);
        final ImageButton homeButton = (ImageButton) menuView.findViewById(ViewIds.homeButton);
        forwardButton.setOnClickListener(this);
        reloadButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);

        // The arguments must be read before the bridge setup and loadContent, because both depend
        // on source and the list config.
        readArguments();
        configureWebStorage();

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new CustomChromeClient());
        webView.setWebViewClient(new PageClient());

        // The bridge is registered before the first load, so onPageFinished can inject it into the
        // very first page.
        updateDynappInterface();

        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            loadContent();
        }

        setupContainer(view);

        return view;
    }

    private void updateDynappInterface() {

        // When the config enables the bridge, any existing bridge is destroyed and replaced with a
        // new one. When the flag goes from true to false, the bridge is destroyed, unregistered,
        // and the page reloaded so it loses access. A null config leaves the flag as it was.
        final boolean oldDynappInterfaceEnabled = dynappInterfaceEnabled;

        final JSONObject jsonArguments = getListConfig();
        if (jsonArguments != null) {

            final boolean b = jsonArguments.optBoolean("dynappinterface", false);
            dynappInterfaceEnabled = b;

            if (b) {
                if (dynappInterface != null) {
                    dynappInterface.destroy();
                }
                dynappInterface = new JsBridge(webView);
                webView.addJavascriptInterface(dynappInterface, "DynappInterface");
            }
        }

        if (oldDynappInterfaceEnabled && !dynappInterfaceEnabled) {
            if (dynappInterface != null) {
                dynappInterface.destroy();
                dynappInterface = null;
            }
            webView.removeJavascriptInterface("DynappInterface");
            webView.reload();
        }
    }

    private void configureWebStorage() {

        final WebSettings webSettings = webView.getSettings();

        webSettings.setDatabaseEnabled(true);
        // Web databases are stored in the app-private "localstorage" directory.
        webSettings.setDatabasePath(getActivity().getDir("localstorage", Context.MODE_PRIVATE).getPath());
        webSettings.setDomStorageEnabled(true);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The bridge is released before the WebView. The null assignments are what the null checks
        // in onClick and elsewhere rely on.
        if (dynappInterface != null) {
            dynappInterface.destroy();
            dynappInterface = null;
        }

        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onLocaleChanged(String newLocale) {
        // Rebuilds the menu, closes any open popup, and re-reads the arguments, bridge setting and
        // content, so the page follows the re-read configuration.
        getActivity().invalidateOptionsMenu();
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        readArguments();
        updateDynappInterface();
        loadContent();
    }

    @Override
    public boolean isReady() {

        // Steps back in web history and returns true when that is possible; otherwise the
        // superclass decides.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.isReady();
    }

    @Override
    protected void onBackgroundChanged() {
        applyTopMargins();
    }

    private int appliedTopMargin = 0;

    private void applyTopMargins() {
        // Both views are shifted before appliedTopMargin is updated, so each of them subtracts the
        // same previous offset.
        addTopMargin(webView);
        addTopMargin(progressBar);
        appliedTopMargin = getDisplayPosition();
    }

    private void addTopMargin(View view) {

        if (view != null) {
            // The previously applied display position is replaced by the current one, so repeated
            // calls do not accumulate.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            // For example, with a top margin of 10, an applied offset of 0 and a display position
            // of 56, the margin becomes 66. If the position later changes to 80, it becomes 66 -
            // 56 + 80 = 90.
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin - appliedTopMargin + getDisplayPosition(), layoutParams.rightMargin, layoutParams.bottomMargin);
            view.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // WebView content debugging needs KitKat or later, and it is enabled only when UrlUtils
        // reports the context as debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (UrlUtils.isDebuggable(context)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    public static class DetailFragmentFactory implements FragmentFactory2 {
        @Override
        public ScreenMode getMode() {
            return ScreenMode.DETAIL;
        }

        @Override
        public WebDetailFragment createFragment(Action action) {
            // Builds the fragment for the DETAIL screen mode and passes it the action through
            // BaseContentFragment.withAction.
            WebDetailFragment fragment = new WebDetailFragment();
            BaseContentFragment.withAction(fragment, action);
            return fragment;
        }
    }

    @Override
    protected boolean isShareEnabled() {
        if (source == null) {
            readArguments();
        }
        // Only http(s) sources can be shared, so local resources and inline HTML never offer a
        // share action.
        return (source != null) && source.startsWith("http") && shareEnabled;
    }

    @Override
    protected void onShareMenuReady() {

        if (!isShareEnabled()) {
            return;
        }

        // Shares the source URL as plain text. The activity's current title is added as the
        // subject only when the activity is a DynappActivity and the title is non-empty.
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, source);

        if (getActivity() instanceof DynappActivity) {
            final DynappActivity dynappActivity = (DynappActivity)getActivity();
            final String title = dynappActivity.getCurrentTitle();
            if (title != null && title.length() > 0) {
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
            }
        }

        setShareIntent(intent);
    }
}
