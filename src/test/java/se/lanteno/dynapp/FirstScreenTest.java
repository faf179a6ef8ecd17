/*
 * Starts the app from its launcher and checks the first screen it reaches: a DynappActivity titled
 * "Dynapp" whose visible texts include About, News and Licenses, in any order. On failure, all the
 * visible texts are printed.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstScreenTest {

    @Test
    public void launcherOpensTheRootMenu() throws Exception {
        Activity screen = AppHost.start();

        assertEquals(DynappActivity.class, screen.getClass());
        assertEquals("Dynapp", ((DynappActivity) screen).getCurrentTitle());
        List<String> texts = AppHost.visibleTexts(screen);
        assertTrue(texts.toString(), texts.containsAll(List.of("About", "News", "Licenses")));
    }
}
