/*
 * Opens the Content submenu and checks its screens by their visible texts: a data file, a
 * preprocessed view of it, and a list of local notes. The edit and undo items change what the
 * preprocessed screen shows, and the save and delete items change the notes list. tapUntil reopens
 * a screen up to ten more times, because the tapped item's work runs in the background and the
 * first reopen may come too early.
 */
package se.lanteno.dynapp.content;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.lanteno.dynapp.AppHost;

/** The Content submenu's screens read a data file, the preprocessor and local objects, and its actions change them. */
@RunWith(RobolectricTestRunner.class)
public class ContentSourcesTest {

    private static List<String> open(Activity menu, String title, String text) throws Exception {
        // Taps the menu item and returns the visible texts once the given text shows.
        return AppHost.tapAndWaitFor(menu, title, text);
    }

    /** Taps an item whose work runs in the background, then opens the screen until it shows the text. */
    private static List<String> tapUntil(Activity menu, String item, String screen, String text) throws Exception {
        AppHost.tap(menu, item);
        List<String> texts = open(menu, screen, text);
        // Returns the last texts even if the text never appeared, so the caller's assertion
        // reports them.
        for (int i = 0; i < 10 && !texts.contains(text); i++) {
            texts = open(menu, screen, text);
        }
        return texts;
    }

    @Test
    public void dataFileAndLocalEdits() throws Exception {
        Activity content = AppHost.tap(AppHost.start(), "Content");

        List<String> file = open(content, "C file", "Cherry");
        assertTrue(file.toString(), file.containsAll(List.of("Apple", "Banana", "Cherry")));

        // The preprocessed screen keeps Apple and Banana but drops Cherry.
        List<String> filtered = open(content, "C preprocessed", "Banana");
        assertTrue(filtered.toString(), filtered.containsAll(List.of("Apple", "Banana")));
        assertFalse(filtered.toString(), filtered.contains("Cherry"));

        AppHost.tap(content, "C edit");
        // After the edit, Apricot must show and Apple must be gone.
        List<String> edited = open(content, "C preprocessed", "Apricot");
        assertTrue(edited.toString(), edited.contains("Apricot"));
        assertFalse(edited.toString(), edited.contains("Apple"));

        AppHost.tap(content, "C undo edits");
        List<String> undone = open(content, "C preprocessed", "Apple");
        // Undo brings Apple back.
        assertTrue(undone.toString(), undone.contains("Apple"));
    }

    @Test
    public void savedObjectsShowInTheLocalList() throws Exception {
        Activity content = AppHost.tap(AppHost.start(), "Content");
        // With no saved notes, the list shows its placeholder text.
        List<String> empty = open(content, "C notes", "Nothing here");
        assertTrue(empty.toString(), empty.contains("Nothing here"));

        List<String> saved = tapUntil(content, "C save note", "C notes", "Saved note");
        assertTrue(saved.toString(), saved.contains("Saved note"));

        List<String> deleted = tapUntil(content, "C delete note", "C notes", "Nothing here");
        assertFalse(deleted.toString(), deleted.contains("Saved note"));
    }
}
