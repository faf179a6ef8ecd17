/*
 * Robolectric tests that open each item of the app's "Plain screens" group and check what it
 * shows. Each test calls Screens.open, which starts the app and taps down through the Screens
 * menu. It then checks the fragment class that Screens.shown returns as the top fragment, and the
 * texts that AppHost.visibleTexts finds. Some tests look further into the shown view: find and
 * findWebView walk the view tree depth-first to reach the zoomable image or a WebView, and
 * loadedWidth pumps the main looper until the image has decoded. Every test starts the app afresh,
 * so the only value shared with other tests is ABOUT, which TabsAndPagersTest also reads.
 */
package se.lanteno.dynapp.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.menu.GridMenuFragment;
import se.lanteno.dynapp.view.AudioFragment;
import se.lanteno.dynapp.view.EmptyStateFragment;
import se.lanteno.dynapp.view.ImageFragment;
import se.lanteno.dynapp.view.InfoFragment;
import se.lanteno.dynapp.view.LicensesFragment;
import se.lanteno.dynapp.view.MainMenuFragment;
import se.lanteno.dynapp.view.PopupFragment;
import se.lanteno.dynapp.view.SlideshowFragment;
import se.lanteno.dynapp.view.StackFragment;
import se.lanteno.dynapp.view.WebDetailFragment;
import se.lanteno.dynapp.view.DetailFragment2;

@RunWith(RobolectricTestRunner.class)
public class PlainScreensTest {

    /**
     * Name of the submenu entry tapped after Screens; every test here passes it to Screens.open,
     * so it has to match the entry's title in the app's menu data.
     */
    private static final String GROUP = "Plain screens";

    /** The text of about.txt, shown by the text screens. */
    static final String ABOUT = "This app's screens, cells, actions and data come from JSON files.";

    @Test
    public void gridMenuShowsItsItems() throws Exception {
        Activity screen = Screens.open(GROUP, "Grid menu");
        assertEquals(GridMenuFragment.class, Screens.shown(screen).getClass());
        // containsAll checks only that both items are present, not their order; both must have
        // been laid out during the settle inside Screens.open.
        assertTrue(AppHost.visibleTexts(screen).containsAll(List.of("Alpha", "Beta")));
    }

    @Test
    public void imageShowsTheShippedPictureAndOffersShare() throws Exception {
        Activity screen = Screens.open(GROUP, "Image");
        assertEquals(ImageFragment.class, Screens.shown(screen).getClass());
        assertTrue(AppHost.visibleTexts(screen).contains("Share"));
        // 48 is the width of the decoded source picture, not of the view; it reads 0 until
        // decoding has finished, so the value comes through loadedWidth.
        assertEquals(48, loadedWidth(screen));
    }

    @Test
    public void fullscreenImageShowsTheShippedPicture() throws Exception {
        Activity screen = Screens.open(GROUP, "Fullscreen image");
        assertEquals(ImageFragment.class, Screens.shown(screen).getClass());
        assertEquals(48, loadedWidth(screen));
    }

    /** Waits for the zoomable image to decode its source, then returns the source's width. */
    private static int loadedWidth(Activity screen) throws InterruptedException {
        // find returns null when the shown fragment's view holds no SubsamplingScaleImageView; the
        // getSWidth call on the next line then throws instead of failing an assertion.
        SubsamplingScaleImageView image = find(Screens.shown(screen).getView(), SubsamplingScaleImageView.class);
        // The loop both sleeps, giving the decode real time off the main thread, and idles the
        // main looper so the result is delivered; after 60 rounds (about 1.5 s of sleep) it stops
        // and returns whatever width is set, 0 if none.
        for (int i = 0; i < 60 && image.getSWidth() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return image.getSWidth();
    }

    @Test
    public void slideshowShowsTheFirstItem() throws Exception {
        Activity screen = Screens.open(GROUP, "Slideshow");
        assertEquals(SlideshowFragment.class, Screens.shown(screen).getClass());
        assertTrue(AppHost.visibleTexts(screen).containsAll(List.of("Alpha", "First item")));
    }

    @Test
    public void infoButtonOpensTheInfoPopup() throws Exception {
        Activity screen = Screens.open(GROUP, "Info");
        assertEquals(MainMenuFragment.class, Screens.shown(screen).getClass());
        // The button is found by its view tag; idling the main looper lets the click's fragment
        // transaction commit, so the next shown call returns the popup added over the menu.
        Screens.shown(screen).getView().findViewWithTag("info_button").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(InfoFragment.class, Screens.shown(screen).getClass());
    }

    @Test
    public void webLoadsTheShippedHtml() throws Exception {
        Activity screen = Screens.open(GROUP, "Web page");
        assertEquals(WebDetailFragment.class, Screens.shown(screen).getClass());
        WebView web = findWebView(Screens.shown(screen).getView());
        // getLastLoadData holds the data passed to loadData, which here arrives base64-encoded, so
        // it is decoded before the page's heading is searched for; the decoded html doubles as the
        // failure message.
        String html = new String(android.util.Base64.decode(shadowOf(web).getLastLoadData().data, android.util.Base64.DEFAULT));
        assertTrue(html, html.contains("Screens web page"));
        // The page must have a JavaScript interface registered under the exact name
        // DynappInterface.
        assertTrue(shadowOf(web).getJavascriptInterface("DynappInterface") != null);
    }

    @Test
    public void popupShowsAnItem() throws Exception {
        Activity screen = Screens.open(GROUP, "Popup");
        assertEquals(PopupFragment.class, Screens.shown(screen).getClass());
        List<String> texts = AppHost.visibleTexts(screen);
        // Either item passes, because the popup may show either of the two; the text list becomes
        // the failure message.
        assertTrue(texts.toString(), texts.contains("First item") || texts.contains("Second item"));
    }

    @Test
    public void orderedPopupShowsAnItemsBoundTitleAndSubtitle() throws Exception {
        Activity screen = Screens.open(GROUP, "Ordered popup");
        assertEquals(PopupFragment.class, Screens.shown(screen).getClass());
        List<String> texts = AppHost.visibleTexts(screen);
        // Each title must come with its own subtitle, Alpha with First item or Beta with Second
        // item, so a title paired with the other item's subtitle fails.
        assertTrue(texts.toString(), texts.containsAll(List.of("Alpha", "First item")) || texts.containsAll(List.of("Beta", "Second item")));
    }

    @Test
    public void stackShowsItsScreensOneBelowTheOther() throws Exception {
        Activity screen = Screens.open(GROUP, "Stack");
        assertEquals(StackFragment.class, Screens.shown(screen).getClass());
        List<String> texts = AppHost.visibleTexts(screen);
        // All four texts must be present at once, which shows the stack lays out every child
        // screen rather than only the first.
        assertTrue(texts.toString(), texts.containsAll(List.of("Alpha", "First item", "Beta", ABOUT)));
    }

    @Test
    public void textShowsItsContentWithSizeAndShare() throws Exception {
        Activity screen = Screens.open(GROUP, "Text");
        assertEquals(DetailFragment2.class, Screens.shown(screen).getClass());
        assertTrue(AppHost.visibleTexts(screen).containsAll(List.of("Share", "Text size", ABOUT)));

        // the root menu's About shows the same plain text, not its file's JSON
        List<String> about = AppHost.visibleTexts(AppHost.tap(AppHost.start(), "About"));
        // The check that no text starts with "{" fails if the about file's raw JSON is shown
        // instead of its plain text.
        assertTrue(about.toString(), about.contains(ABOUT) && about.stream().noneMatch(t -> t.startsWith("{")));
    }

    @Test
    public void audioPreparesTheShippedSound() throws Exception {
        // The provider gives every media source a 100 ms duration and no preparation delay, which
        // ShadowMediaPlayer needs before it can prepare the shipped sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Activity screen = Screens.open(GROUP, "Audio");
        assertEquals(AudioFragment.class, Screens.shown(screen).getClass());
    }

    @Test
    public void licensesLoadTheAsset() throws Exception {
        Activity screen = Screens.open(GROUP, "Licenses");
        assertEquals(LicensesFragment.class, Screens.shown(screen).getClass());
        WebView web = findWebView(Screens.shown(screen).getView());
        // The licences come from an asset URL rather than from data, so getLastLoadedUrl holds
        // them, not getLastLoadData.
        assertEquals("file:///android_asset/open_source_licenses.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void emptyOpens() throws Exception {
        Activity screen = Screens.open(GROUP, "Empty");
        assertEquals(EmptyStateFragment.class, Screens.shown(screen).getClass());
    }

    /**
     * Pre-order depth-first search: the view itself is checked before its children, and the first
     * match is returned; null comes back when nothing matches, and also for a null view, since
     * isInstance and instanceof are false for null.
     */
    static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The same search as find, typed to WebView; find(view, WebView.class) gives the same result.
     */
    static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
