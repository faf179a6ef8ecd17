package se.lanteno.dynapp.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.lanteno.dynapp.AppHost;

@RunWith(RobolectricTestRunner.class)
public class GridMenuTest {

    @Test
    public void gridTileOpensItsForm() throws Exception {
        Activity grid = Forms.open("Grid menu");
        assertTrue(AppHost.visibleTexts(grid).toString(), AppHost.visibleTexts(grid).contains("Grid saved form"));

        Activity form = AppHost.tap(grid, "Grid saved form");
        List<String> texts = AppHost.visibleTexts(form);
        assertTrue(texts.toString(), texts.contains("City"));
    }

    @Test
    public void unreadBadgeFollowsTheCountAndLiteralBadgeShows() throws Exception {
        Activity grid = Forms.open("Grid menu");
        assertTrue(AppHost.visibleTexts(grid).toString(), AppHost.visibleTexts(grid).contains("New"));
        assertFalse(AppHost.visibleTexts(grid).contains("2"));

        AppHost.tap(grid, "Grid new mail");
        AppHost.tap(grid, "Grid new mail");
        assertTrue(AppHost.visibleTexts(grid).toString(), AppHost.visibleTexts(grid).contains("2"));

        AppHost.tap(grid, "Grid inbox");
        assertFalse(AppHost.visibleTexts(grid).toString(), AppHost.visibleTexts(grid).contains("2"));
    }

    @Test
    public void remoteDocumentShowsOpeningUntilTheFetchFails() throws Exception {
        Forms.open("Remote document");
        assertTrue(Forms.dialogTexts().toString(), Forms.dialogTexts().contains("Opening forms-remote.pdf\u2026"));

        assertEquals("The file could not be opened.", Forms.awaitToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
