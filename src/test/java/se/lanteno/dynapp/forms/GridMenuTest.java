/*
 * Exercises the grid menu: a tile opens its saved form, and an unread badge follows taps on its
 * tiles beside a literal badge. A remote document shows an opening dialog until its fetch fails,
 * and only one fetch is started across an activity recreate. These tests do not extend
 * BackendHost.
 */
package se.lanteno.dynapp.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.DynappActivity;

@RunWith(RobolectricTestRunner.class)
public class GridMenuTest {

    @Test
    public void gridTileOpensItsForm() throws Exception {
        Activity grid = Forms.open("Grid menu");
        assertTrue(AppHost.visibleTexts(grid).toString(), AppHost.visibleTexts(grid).contains("Grid saved form"));

        // Tapping the tile's label opens the form activity, whose fields include City.
        Activity form = AppHost.tap(grid, "Grid saved form");
        List<String> texts = AppHost.visibleTexts(form);
        assertTrue(texts.toString(), texts.contains("City"));
    }

    @Test
    public void unreadBadgeFollowsTheCountAndLiteralBadgeShows() throws Exception {
        Activity grid = Forms.open("Grid menu");
        assertTrue(AppHost.visibleTexts(grid).toString(), AppHost.visibleTexts(grid).contains("New"));
        // No count badge shows before any tap.
        assertFalse(AppHost.visibleTexts(grid).contains("2"));

        AppHost.tap(grid, "Grid new mail");
        AppHost.tap(grid, "Grid new mail");
        // Each tap on Grid new mail raises the count by one, so two taps show 2.
        assertTrue(AppHost.visibleTexts(grid).toString(), AppHost.visibleTexts(grid).contains("2"));

        AppHost.tap(grid, "Grid inbox");
        // Tapping Grid inbox clears the count badge.
        assertFalse(AppHost.visibleTexts(grid).toString(), AppHost.visibleTexts(grid).contains("2"));
    }

    @Test
    public void remoteDocumentShowsOpeningUntilTheFetchFails() throws Exception {
        Forms.open("Remote document");
        // The opening dialog shows at once, before the fetch has answered.
        assertTrue(Forms.dialogTexts().toString(), Forms.dialogTexts().contains("Opening forms-remote.pdf\u2026"));

        // awaitToast keeps running started services until a toast shows; the opening dialog is
        // hidden by then.
        assertEquals("The file could not be opened.", Forms.awaitToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void remoteDocumentIsFetchedOnceAcrossARotation() throws Exception {
        Activity forms = AppHost.tap(AppHost.start(), "Forms");
        // The test builds its own controller so it can recreate this activity.
        ActivityController<DynappActivity> menu = Robolectric.buildActivity(DynappActivity.class, forms.getIntent()).setup();
        AppHost.runStartedServices();
        AppHost.tap(menu.get(), "Remote document");
        // recreate destroys and rebuilds the activity as a rotation does.
        menu.recreate();
        Forms.idle();

        List<Intent> fetches = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(intent -> "forms-remote.pdf".equals(intent.getStringExtra("item"))).collect(Collectors.toList());
        // Only started services whose item extra is forms-remote.pdf are counted; exactly one
        // means the rebuilt screen did not start a second fetch.
        assertEquals(1, fetches.size());
        // the fetch fails, and the dialog shown after the rotation hears it
        assertEquals("The file could not be opened.", Forms.awaitToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
