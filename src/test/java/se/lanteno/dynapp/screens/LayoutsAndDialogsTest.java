package se.lanteno.dynapp.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.view.ActionHostFragment;
import se.lanteno.dynapp.view.DetailFragment;
import se.lanteno.dynapp.view.GridFragment;
import se.lanteno.dynapp.view.InfoFragment;
import se.lanteno.dynapp.view.MasterFragment;
import se.lanteno.dynapp.view.SummaryFragment;
import se.lanteno.dynapp.view.ToolbarFragment;
import se.lanteno.dynapp.view.VideoFragment;
import se.lanteno.dynapp.view.VoiceRecordFragment;
import se.lanteno.dynapp.view.WeatherDetailFragment;
import se.lanteno.dynapp.view.WeatherFragment;
import se.lanteno.dynapp.view.contact.ContactDialogFragment;
import se.lanteno.dynapp.view.container.LayoutFragment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsAndDialogsTest {

    private static final String GROUP = "Layouts and dialogs";

    @Test
    public void weatherSummaryOpens() throws Exception {
        Activity screen = Screens.open(GROUP, "Weather summary");
        assertEquals(WeatherFragment.class, Screens.shown(screen).getClass());
    }

    @Test
    public void weatherDetailOpens() throws Exception {
        Activity screen = Screens.open(GROUP, "Weather detail");
        assertEquals(WeatherDetailFragment.class, Screens.shown(screen).getClass());
    }

    @Test
    public void toolbarShowsItsItems() throws Exception {
        Activity screen = Screens.open(GROUP, "Toolbar");
        assertEquals(ToolbarFragment.class, Screens.shown(screen).getClass());
        assertTrue(AppHost.visibleTexts(screen).contains("Alpha"));
    }

    @Test
    public void gridOpens() throws Exception {
        Activity screen = Screens.open(GROUP, "Grid");
        assertEquals(GridFragment.class, Screens.shown(screen).getClass());
    }

    @Test
    public void linearLayoutOpens() throws Exception {
        Activity screen = Screens.open(GROUP, "Linear layout");
        assertEquals(LayoutFragment.class, Screens.shown(screen).getClass());
    }

    @Test
    public void verticalLayoutOpens() throws Exception {
        Activity screen = Screens.open(GROUP, "Vertical layout");
        assertEquals(MasterFragment.class, Screens.shown(screen).getClass());
    }

    @Test
    public void cellWrapperOpens() throws Exception {
        Activity screen = Screens.open(GROUP, "Cell wrapper");
        assertEquals(DetailFragment.class, Screens.shown(screen).getClass());
    }

    @Test
    public void countShowsTheNumberOfItems() throws Exception {
        Activity screen = Screens.open(GROUP, "Count");
        assertEquals(SummaryFragment.class, Screens.shown(screen).getClass());
        assertTrue(AppHost.visibleTexts(screen).contains("2"));
    }

    @Test
    public void videoOpens() throws Exception {
        Activity screen = Screens.open(GROUP, "Video");
        assertEquals(VideoFragment.class, Screens.shown(screen).getClass());
    }

    @Test
    public void pushToTalkOpens() throws Exception {
        Activity screen = Screens.open(GROUP, "Push to talk");
        assertEquals(VoiceRecordFragment.class, Screens.shown(screen).getClass());
    }

    @Test
    public void infoPopupShowsOverTheMenu() throws Exception {
        Activity screen = Screens.open(GROUP, "Info popup");
        assertEquals(InfoFragment.class, Screens.shown(screen).getClass());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void contactDialogShowsOverTheMenu() throws Exception {
        Activity screen = Screens.open(GROUP, "Contact dialog");
        assertEquals(ContactDialogFragment.class, Screens.shown(screen).getClass());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wrapperDialogShowsOverTheMenu() throws Exception {
        Activity screen = Screens.open(GROUP, "Wrapper dialog");
        assertEquals(ActionHostFragment.class, Screens.shown(screen).getClass());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
