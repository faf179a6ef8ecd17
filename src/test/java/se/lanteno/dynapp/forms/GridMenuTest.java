package se.lanteno.dynapp.forms;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
