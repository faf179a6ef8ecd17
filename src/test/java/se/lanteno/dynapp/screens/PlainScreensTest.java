package se.lanteno.dynapp.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.menu.GridMenuFragment;
import se.lanteno.dynapp.view.AudioFragment;
import se.lanteno.dynapp.view.EmptyStateFragment;
import se.lanteno.dynapp.view.ImageFragment;
import se.lanteno.dynapp.view.LicensesFragment;
import se.lanteno.dynapp.view.MainMenuFragment;
import se.lanteno.dynapp.view.PopupFragment;
import se.lanteno.dynapp.view.SlideshowFragment;
import se.lanteno.dynapp.view.StackFragment;
import se.lanteno.dynapp.view.WebDetailFragment;
import se.lanteno.dynapp.view.DetailFragment2;

@RunWith(RobolectricTestRunner.class)
public class PlainScreensTest {

    private static final String GROUP = "Plain screens";

    @Test
    public void gridMenuShowsItsItems() throws Exception {
        Activity screen = Screens.open(GROUP, "Grid menu");
        assertEquals(GridMenuFragment.class, Screens.shown(screen).getClass());
        assertTrue(AppHost.visibleTexts(screen).containsAll(List.of("Alpha", "Beta")));
    }

    @Test
    public void imageOffersShare() throws Exception {
        Activity screen = Screens.open(GROUP, "Image");
        assertEquals(ImageFragment.class, Screens.shown(screen).getClass());
        assertTrue(AppHost.visibleTexts(screen).contains("Share"));
    }

    @Test
    public void fullscreenImageOpens() throws Exception {
        Activity screen = Screens.open(GROUP, "Fullscreen image");
        assertEquals(ImageFragment.class, Screens.shown(screen).getClass());
    }

    @Test
    public void slideshowOpens() throws Exception {
        Activity screen = Screens.open(GROUP, "Slideshow");
        assertEquals(SlideshowFragment.class, Screens.shown(screen).getClass());
    }

    @Test
    public void infoOpens() throws Exception {
        Activity screen = Screens.open(GROUP, "Info");
        assertEquals(MainMenuFragment.class, Screens.shown(screen).getClass());
    }

    @Test
    public void webLoadsTheShippedHtml() throws Exception {
        Activity screen = Screens.open(GROUP, "Web page");
        assertEquals(WebDetailFragment.class, Screens.shown(screen).getClass());
        WebView web = findWebView(Screens.shown(screen).getView());
        String html = new String(android.util.Base64.decode(shadowOf(web).getLastLoadData().data, android.util.Base64.DEFAULT));
        assertTrue(html, html.contains("Screens web page"));
        assertTrue(shadowOf(web).getJavascriptInterface("DynappInterface") != null);
    }

    @Test
    public void popupOpens() throws Exception {
        Activity screen = Screens.open(GROUP, "Popup");
        assertEquals(PopupFragment.class, Screens.shown(screen).getClass());
    }

    @Test
    public void stackOpens() throws Exception {
        Activity screen = Screens.open(GROUP, "Stack");
        assertEquals(StackFragment.class, Screens.shown(screen).getClass());
    }

    @Test
    public void textShowsItsContentWithSizeAndShare() throws Exception {
        Activity screen = Screens.open(GROUP, "Text");
        assertEquals(DetailFragment2.class, Screens.shown(screen).getClass());
        assertTrue(AppHost.visibleTexts(screen).containsAll(List.of("Share", "Text size")));
    }

    @Test
    public void audioPreparesTheShippedSound() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Activity screen = Screens.open(GROUP, "Audio");
        assertEquals(AudioFragment.class, Screens.shown(screen).getClass());
    }

    @Test
    public void licensesLoadTheAsset() throws Exception {
        Activity screen = Screens.open(GROUP, "Licenses");
        assertEquals(LicensesFragment.class, Screens.shown(screen).getClass());
        WebView web = findWebView(Screens.shown(screen).getView());
        assertEquals("file:///android_asset/open_source_licenses.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void emptyOpens() throws Exception {
        Activity screen = Screens.open(GROUP, "Empty");
        assertEquals(EmptyStateFragment.class, Screens.shown(screen).getClass());
    }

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
