/*
 * Drives the app from its root menu under Robolectric. open starts the host, waits for the Cells
 * item, taps it and then taps a screen title. Each test then checks the activity's visible texts
 * or views found by tag. Content loads after a screen opens, so waitFor pumps the main looper in
 * 50 ms steps until a text appears. findCompound and findCard search the view tree depth first for
 * the first view of a wanted type.
 */
package se.lanteno.dynapp.cells;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import androidx.recyclerview.widget.GridLayoutManager;

import com.airbnb.lottie.LottieAnimationView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.cell.FlippableCard;
import se.lanteno.dynapp.cell.dynamic.collection.CollectionRecyclerView;
import se.lanteno.dynapp.cell.dynamic.collection.GridCell;
import se.lanteno.dynapp.event.EventUtil;

/** Each Cells submenu screen, opened from the root menu, shows the dynamic cells of cells-dynamic.json. */
@RunWith(RobolectricTestRunner.class)
public class CellScreensTest {

    /**
     * Waits for the Cells item before tapping it, because the root menu's content arrives after
     * start.
     */
    private static Activity open(String title) throws Exception {
        Activity root = AppHost.start();
        waitFor(root, "Cells");
        return AppHost.tap(AppHost.tap(root, "Cells"), title);
    }

    /** Lets content load (up to 5 s) until the activity shows the text. */
    private static void waitFor(Activity activity, String text) throws InterruptedException {
        // Gives up quietly after 100 rounds; the caller's assertion then reports the text that is
        // missing.
        for (int i = 0; i < 100 && !AppHost.visibleTexts(activity).contains(text); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Searches the whole window for the view with this tag, giving null when no view has it.
     */
    private static View tagged(Activity activity, String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    @Test
    public void layoutCellsShowTheirSubviewsWithClassAndConstantPadding() throws Exception {
        Activity screen = open("Layout cells");

        List<String> texts = AppHost.visibleTexts(screen);
        // Passing texts.toString() as the message shows what was visible when the check fails.
        assertTrue(texts.toString(), texts.containsAll(List.of("Linear cell", "Stack cell", "Loader cell", "Scroll cell", "Toggle cell")));
        // class "caption" pads by the constant "gap" (8 dp)
        assertEquals(UiHelper.dpToPx(screen, 8), tagged(screen, "linear").getPaddingTop());
    }

    @Test
    public void parallaxScrollCellShowsItsContent() throws Exception {
        Activity screen = open("Parallax scroll");

        assertTrue(AppHost.visibleTexts(screen).contains("Parallax scroll cell"));
    }

    @Test
    public void contentCellsBuildTextImageAndMenu() throws Exception {
        Activity screen = open("Content cells");

        assertTrue(AppHost.visibleTexts(screen).containsAll(List.of("Text cell", "Context menu cell")));
        assertTrue(tagged(screen, "image") instanceof ImageView);
        assertTrue(tagged(screen, "activity") != null);
        // the lottie cell plays the animation data bound to it: its frame moves on
        LottieAnimationView lottie = (LottieAnimationView) tagged(screen, "lottie");
        // Polls for up to 10 s of real time. Each round advances the looper clock by 50 ms so the
        // animation can move, then sleeps 20 ms so loading can finish.
        for (long end = System.currentTimeMillis() + 10000; lottie.getFrame() == 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        assertTrue(lottie.getComposition() != null && lottie.getFrame() > 0);
    }

    @Test
    public void inputCellsPublishTheirValues() throws Exception {
        Activity screen = open("Input cells");

        EditText field = (EditText) tagged(screen, "field");
        field.setText("typed");
        // Runs pending main-looper work so the typed value is published before it is read back.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // The event path view/field/value reads the value published by the view tagged field.
        assertEquals("typed", EventUtil.resolve(screen, "event:view/field/value"));
        for (String tag : new String[] {"area", "check", "radioa", "radiob", "switch", "slider", "dropdown", "drawing"}) {
            assertTrue(tag, tagged(screen, tag) != null);
        }
        // The tagged view may wrap the actual button, so findCompound digs down to it before
        // clicking.
        CompoundButton check = (CompoundButton) findCompound(tagged(screen, "check"));
        check.performClick();
        assertEquals("true", EventUtil.resolve(screen, "event:view/check/value"));
        CompoundButton radioB = (CompoundButton) findCompound(tagged(screen, "radiob"));
        radioB.performClick();
        assertTrue(radioB.isChecked());
        // Clicking radiob must uncheck radioa, as the two belong to one group.
        assertTrue("one radio of a group", !((CompoundButton) findCompound(tagged(screen, "radioa"))).isChecked());
    }

    /**
     * Depth-first search in child order: it returns the first CompoundButton found, or null when
     * the subtree has none.
     */
    private static View findCompound(View view) {
        if (view instanceof CompoundButton) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findCompound(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void collectionCellsShowTheItems() throws Exception {
        Activity screen = open("Collection cells");
        // The collection items load after the screen opens, so the test waits for the second item.
        waitFor(screen, "Second");

        List<String> texts = AppHost.visibleTexts(screen);
        assertTrue(texts.toString(), texts.containsAll(List.of("First", "Second")));
        assertTrue(tagged(screen, "grid") instanceof androidx.recyclerview.widget.RecyclerView);
        android.view.ViewGroup carousel = (android.view.ViewGroup) tagged(screen, "carousel");
        // The carousel's first child is the pager; a second child, the paging indicators, makes
        // the count 2.
        androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager) carousel.getChildAt(0);
        assertTrue(pager.getAdapter().getCount() >= 2);
        assertEquals("paging indicators shown", 2, carousel.getChildCount());
    }

    @Test
    public void gridWithRowsOnlyHasThatManySpans() throws Exception {
        Activity screen = open("Collection cells");
        // Builds a grid outside the screen from a layout that gives only rows 2; the span count
        // must then be 2.
        CollectionRecyclerView grid = new CollectionRecyclerView(screen);
        new GridCell(screen, new JSONObject("{\"layout\": {\"rows\": 2}}"))
                .apply(grid, new ViewGroup.LayoutParams(0, 0), ThemeManager2.getTheme(screen));
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void pageCardFlipsToItsRear() throws Exception {
        Activity screen = open("Page card");
        // The card can sit anywhere in the window, so findCard searches the whole decor view.
        FlippableCard card = (FlippableCard) findCard(screen.getWindow().getDecorView());

        assertTrue(AppHost.visibleTexts(screen).contains("Card front"));
        int before = card.getDisplayedChild();
        card.findViewById(ViewIds.flipButton).performClick();
        // Clicking the flip button must change which child of the card is displayed.
        assertNotEquals(before, card.getDisplayedChild());
    }

    private static View findCard(View view) {
        if (view instanceof FlippableCard) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findCard(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void badgeCellWrapsItsBadgeText() throws Exception {
        Activity screen = open("Badge");

        TextView badge = screen.findViewById(ViewIds.badgeText);
        // The badge text view must show 3.
        assertEquals("3", badge.getText().toString());
        assertTrue(AppHost.visibleTexts(screen).contains("Badge cell"));
    }

    @Test
    public void badgeGridShowsTheItemBadgeOnItsBadgeCell() throws Exception {
        Activity screen = open("Badge grid");
        waitFor(screen, "First");

        List<String> texts = AppHost.visibleTexts(screen);
        // The item's badge 5 must be shown and the value 3 must not appear.
        assertTrue(texts.toString(), texts.containsAll(List.of("First", "Second", "5")) && !texts.contains("3"));
    }

    @Test
    public void bindingsScreenShowsEachSource() throws Exception {
        Activity screen = open("Bindings");

        List<String> texts = AppHost.visibleTexts(screen);
        // Expects one visible text for each binding source the Bindings screen lists.
        assertTrue(texts.toString(), texts.containsAll(List.of("Literal value", "Ada", "Ada has 3 items", "Named", "6",
                "A fruit", "Fallback value", "SHOUT", "Hello Ada")));
    }
}
