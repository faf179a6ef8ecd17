package se.lanteno.dynapp.actions;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import se.lanteno.dynapp.LocalizationManager;

/**
 * set-language; in a class of its own, because the language lives in a process-wide singleton
 * that would carry over to the other tests.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageActionTest {

    @Test
    public void setLanguageSwitchesTheLocaleAndTheAppKeepsRunningActions() throws Exception {
        Activity submenu = ActionsApp.submenu();
        ActionsApp.tap(submenu, "Swedish");
        assertEquals("sv", LocalizationManager.getInstance().getLocale().getLanguage());
        // The reload keeps root.json's event listeners.
        ActionsApp.tap(submenu, "Next day");
        assertEquals("Date set", ShadowToast.getTextOfLatestToast());
    }
}
