/*
 * Robolectric tests for the "Tabs and pagers" group. Each test opens an item with Screens.open,
 * checks the fragment class that Screens.shown reports, and checks the texts from
 * AppHost.visibleTexts. Some tests then act on the screen: they tap More on the bottom bar, tap a
 * list row and read the selection event from EventBus2, type into the toolbar's search view, or
 * compare the split screen's view bounds. After each action they pump the main looper so the
 * result is laid out before it is read. findToolbar supplies the toolbar for the search test, and
 * one test starts from the root menu's News item instead of from this group.
 */
package se.lanteno.dynapp.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.time.Duration;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.view.CalendarFragment;
import se.lanteno.dynapp.view.EmptyStateFragment;
import se.lanteno.dynapp.view.CarouselFragment;
import se.lanteno.dynapp.view.PagerFragment;
import se.lanteno.dynapp.view.PagerFragment2;
import se.lanteno.dynapp.view.SectionedListFragment;
import se.lanteno.dynapp.view.SplitFragment;
import se.lanteno.dynapp.view.TablePageFragment;
import se.lanteno.dynapp.view.ViewsFragment;
import se.lanteno.dynapp.view.tab.TabNavigationFragment;
import se.lanteno.dynapp.view.tab.TabPagerFragment;

@RunWith(RobolectricTestRunner.class)
public class TabsAndPagersTest {

    /**
     * Name of the submenu entry tapped after Screens; every test that goes through Screens.open
     * passes it, so it has to match the menu data.
     */
    private static final String GROUP = "Tabs and pagers";

    @Test
    public void tabsShowEachTabsScreen() throws Exception {
        Activity screen = Screens.open(GROUP, "Tabs");
        assertEquals(TabPagerFragment.class, Screens.shown(screen).getClass());
        assertTrue(AppHost.visibleTexts(screen).containsAll(List.of("Alpha", "Beta", "First item")));
    }

    @Test
    public void topTabsShowEachTabsScreen() throws Exception {
        Activity screen = Screens.open(GROUP, "Top tabs");
        assertEquals(TabPagerFragment.class, Screens.shown(screen).getClass());
        assertTrue(AppHost.visibleTexts(screen).containsAll(List.of("Alpha", "Beta", "First item")));
    }

    @Test
    public void bottomTabsFoldTheSixthIntoMore() throws Exception {
        Activity screen = Screens.open(GROUP, "Bottom tabs");
        assertEquals(TabNavigationFragment.class, Screens.shown(screen).getClass());
        List<String> texts = AppHost.visibleTexts(screen);
        assertTrue(texts.toString(), texts.containsAll(List.of("One", "Four", "More")));
        // With six tabs the bar shows One to Four plus a More entry, so Six must not be visible
        // until More is opened.
        assertFalse(texts.contains("Six"));

        // "More" lists the tabs the bar can't hold
        AppHost.tap(screen, "More");
        // Settling after the tap lets the More list lay out before its texts are read.
        Screens.settle();
        texts = AppHost.visibleTexts(screen);
        assertTrue(texts.toString(), texts.containsAll(List.of("Five", "Six")));
    }

    @Test
    public void tableShowsItsColumnsAndRows() throws Exception {
        Activity screen = Screens.open(GROUP, "Table");
        assertEquals(TablePageFragment.class, Screens.shown(screen).getClass());
        List<String> texts = AppHost.visibleTexts(screen);
        // The column headers Name and About, and both rows' cells, must all be visible at once.
        assertTrue(texts.toString(), texts.containsAll(List.of("Name", "About", "Alpha", "First item", "Beta", "Second item")));
    }

    @Test
    public void listShowsSectionedRowsAndSelectsAndSearchesThem() throws Exception {
        Activity screen = Screens.open(GROUP, "List");
        assertEquals(SectionedListFragment.class, Screens.shown(screen).getClass());
        List<String> texts = AppHost.visibleTexts(screen);
        assertTrue(texts.toString(), texts.containsAll(List.of("Greek letters", "Alpha", "First item", "Beta", "Second item")));

        // a tap selects the row and publishes the selection under the list's viewid
        AppHost.tap(screen, "Alpha");
        // The key is built from the list's viewid, screenslist, in the form
        // "event:view/<viewid>/selection", and has to match the key the list publishes under;
        // getLastEvent returns null when nothing was published.
        Event selection = EventBus2.Companion.getLastEvent(screen, "event:view/screenslist/selection");
        // The value is checked as text: it must hold the quoted title "Alpha" and no Beta, so a
        // selection holding both rows fails; String.valueOf keeps the message readable when the
        // event is null.
        assertTrue(String.valueOf(selection), selection != null && selection.getValue().contains("\"Alpha\"")
                && !selection.getValue().contains("Beta"));

        // the search menu filters the rows by title
        Menu menu = findToolbar(screen.getWindow().getDecorView()).getMenu();
        MenuItem search = menu.findItem(ViewIds.searchItem);
        // The item is expanded before its action view is cast, so the SearchView is in place;
        // passing true to setQuery submits the query as well as setting it.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Beta", true);
        // Filtering can arrive later, so the loop runs until Alpha is gone or 40 rounds pass, and
        // the assertions below then judge whatever is shown.
        for (int i = 0; i < 40 && AppHost.visibleTexts(screen).contains("Alpha"); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        texts = AppHost.visibleTexts(screen);
        assertTrue(texts.toString(), texts.contains("Beta") && !texts.contains("Alpha"));
    }

    @Test
    public void rootMenusNewsShowsItsRows() throws Exception {
        // tapAndWaitFor taps News on the root menu, waits for Welcome to appear, and returns the
        // texts it then sees.
        List<String> texts = AppHost.tapAndWaitFor(AppHost.start(), "News", "Welcome");
        assertTrue(texts.toString(), texts.containsAll(List.of("Welcome", "The app is running", "Synced")));
    }

    @Test
    public void calendarShowsTheMonth() throws Exception {
        Activity screen = Screens.open(GROUP, "Calendar");
        assertEquals(CalendarFragment.class, Screens.shown(screen).getClass());
        // Sun and Sat are the two ends of the weekday header, and 28 is a day that exists in every
        // month, so the check holds whichever month the clock shows.
        assertTrue(AppHost.visibleTexts(screen).containsAll(List.of("Sun", "Sat", "28")));
    }

    @Test
    public void pagesShowTheItemsCards() throws Exception {
        Activity screen = Screens.open(GROUP, "Pages");
        assertEquals(PagerFragment.class, Screens.shown(screen).getClass());
        assertTrue(AppHost.visibleTexts(screen).containsAll(List.of("Alpha", "First item", "Beta")));
    }

    @Test
    public void tickerShowsTheItemsCards() throws Exception {
        Activity screen = Screens.open(GROUP, "Ticker");
        assertEquals(CarouselFragment.class, Screens.shown(screen).getClass());
        assertTrue(AppHost.visibleTexts(screen).containsAll(List.of("Alpha", "First item", "Beta")));
    }

    @Test
    public void businessCardTickerShowsTheCardsTitleNameAndInfo() throws Exception {
        Activity screen = Screens.open(GROUP, "Business cards");
        List<String> texts = AppHost.visibleTexts(screen);
        // Greek letters is expected as the card's title, with Alpha and First item coming from the
        // bound item.
        assertTrue(texts.toString(), texts.containsAll(List.of("Greek letters", "Alpha", "First item")));
    }

    @Test
    public void weatherPageTickerShowsItsBoundTexts() throws Exception {
        Activity screen = Screens.open(GROUP, "Weather pages");
        List<String> texts = AppHost.visibleTexts(screen);
        assertTrue(texts.toString(), texts.containsAll(List.of("Alpha", "First item")));
    }

    @Test
    public void gridPagerShowsTheItems() throws Exception {
        Activity screen = Screens.open(GROUP, "Grid pager");
        assertEquals(PagerFragment2.class, Screens.shown(screen).getClass());
        assertTrue(AppHost.visibleTexts(screen).containsAll(List.of("Alpha", "Beta")));
    }

    @Test
    public void segmentsShowTheirTabsAndScreens() throws Exception {
        Activity screen = Screens.open(GROUP, "Segments");
        assertEquals(ViewsFragment.class, Screens.shown(screen).getClass());
        // The segments show their tab labels and each segment's screen; one of those screens is
        // the about text shared with PlainScreensTest.
        assertTrue(AppHost.visibleTexts(screen).containsAll(List.of("Alpha", "Beta", "First item", PlainScreensTest.ABOUT)));
    }

    @Test
    public void splitAsksForEmptyStates() throws Exception {
        Activity screen = Screens.open(GROUP, "Split");
        assertEquals(SplitFragment.class, Screens.shown(screen).getClass());
        // The empty state is looked up in the split's own child fragment manager, as its first
        // child, not among the activity's top-level fragments.
        assertEquals(EmptyStateFragment.class, Screens.shown(screen).getChildFragmentManager().getFragments().get(0).getClass());
    }

    @Test
    public void splitAtTopShowsTheAccessoryAboveTheMainView() throws Exception {
        Activity screen = Screens.open(GROUP, "Split at top");
        assertTrue(AppHost.visibleTexts(screen).toString(), AppHost.visibleTexts(screen).containsAll(List.of("Alpha", "Beta", PlainScreensTest.ABOUT)));
        // These are laid-out pixel bounds: the accessory's bottom must not pass the main view's
        // top, so the accessory sits wholly above it, and equal values mean the two touch.
        assertTrue(screen.findViewById(ViewIds.split_accessory).getBottom() <= screen.findViewById(ViewIds.split_main).getTop());
    }

    /**
     * Depth-first search like PlainScreensTest.findWebView that returns the first Toolbar in the
     * tree; if none is found it returns null, and the caller's getMenu then throws.
     */
    static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
