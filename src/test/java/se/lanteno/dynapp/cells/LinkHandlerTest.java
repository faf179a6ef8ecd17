/*
 * Checks that the LinkHandler of the started app runs a rule only for a link that matches one.
 * Here a rule's visible effect is a toast carrying the link. The first link matches nothing and
 * leaves no toast; the second makes the latest toast equal to its URL.
 */
package se.lanteno.dynapp.cells;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.binder.LinkHandler;

/** root.json "linkhandler" names cells-links.json, whose first matching rule runs on a tapped link. */
@RunWith(RobolectricTestRunner.class)
public class LinkHandlerTest {

    @Test
    public void matchingLinkRunsItsRuleAndOthersNothing() throws Exception {
        Activity screen = AppHost.start();

        LinkHandler.getInstance(screen).handleLink(screen, "https://other.example/x");
        // Runs posted work so any toast the handler caused would already exist.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        LinkHandler.getInstance(screen).handleLink(screen, "https://cells.example/page");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://cells.example/page", ShadowToast.getTextOfLatestToast());
    }
}
