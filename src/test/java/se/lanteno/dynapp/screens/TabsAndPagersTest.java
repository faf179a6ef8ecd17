package se.lanteno.dynapp.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.lanteno.dynapp.AppHost;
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
        assertFalse(texts.contains("Six"));
    }

    @Test
    public void tableOpens() throws Exception {
        Activity screen = Screens.open(GROUP, "Table");
        assertEquals(TablePageFragment.class, Screens.shown(screen).getClass());
    }

    @Test
    public void listOpens() throws Exception {
        Activity screen = Screens.open(GROUP, "List");
        assertEquals(SectionedListFragment.class, Screens.shown(screen).getClass());
    }

    @Test
    public void calendarShowsTheMonth() throws Exception {
        Activity screen = Screens.open(GROUP, "Calendar");
        assertEquals(CalendarFragment.class, Screens.shown(screen).getClass());
        assertTrue(AppHost.visibleTexts(screen).containsAll(List.of("Sun", "Sat", "28")));
    }

    @Test
    public void pagesOpen() throws Exception {
        Activity screen = Screens.open(GROUP, "Pages");
        assertEquals(PagerFragment.class, Screens.shown(screen).getClass());
    }

    @Test
    public void tickerOpens() throws Exception {
        Activity screen = Screens.open(GROUP, "Ticker");
        assertEquals(CarouselFragment.class, Screens.shown(screen).getClass());
    }

    @Test
    public void gridPagerOpens() throws Exception {
        Activity screen = Screens.open(GROUP, "Grid pager");
        assertEquals(PagerFragment2.class, Screens.shown(screen).getClass());
    }

    @Test
    public void segmentsOpen() throws Exception {
        Activity screen = Screens.open(GROUP, "Segments");
        assertEquals(ViewsFragment.class, Screens.shown(screen).getClass());
    }

    @Test
    public void splitAsksForEmptyStates() throws Exception {
        Activity screen = Screens.open(GROUP, "Split");
        assertEquals(SplitFragment.class, Screens.shown(screen).getClass());
        assertEquals(EmptyStateFragment.class, Screens.shown(screen).getChildFragmentManager().getFragments().get(0).getClass());
    }
}
