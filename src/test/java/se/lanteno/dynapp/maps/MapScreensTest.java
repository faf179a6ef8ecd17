/*
 * Tests the map screens of the Maps menu, which openMapsMenu opens fresh before each test. The
 * screens are a selection map whose item pins open a detail map, a Places screen that toggles from
 * map to list, and a place detail with its own pin and values. mapIn finds the screen's fragment
 * of a given class and the SupportMapFragment inside it, then polls until that map holds the
 * expected number of pins. find does the depth-first fragment search, which MapCellTest also uses,
 * and idle runs pending main-looper work.
 */
package se.lanteno.dynapp.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.resources.IdRes;
import se.lanteno.dynapp.view.MapFragment;
import se.lanteno.dynapp.view.SelectionMapFragment;

@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

    private Activity maps;

    @Before
    public void openMapsMenu() throws Exception {
        maps = AppHost.tap(AppHost.start(), "Maps");
    }

    @Test
    public void mapShowsItemPinsAndTapOpensDetail() throws Exception {
        Activity screen = AppHost.tap(maps, "Map");
        // Three pins are expected: two from items that have places and one from an extra location.
        GoogleMap map = mapIn(screen, SelectionMapFragment.class, 3);

        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        // "Nowhere" has no position and gets no pin; Arlanda comes from additionallocations.
        assertEquals(List.of("Stockholm", "Uppsala", "Arlanda"), titles);
        assertNotNull(map.getMarkers().get(2).getIcon());

        Marker stockholm = map.getMarkers().get(0);
        // The pin is tapped and then its info window, as a user would; follow waits up to 5000 ms
        // for the screen this opens.
        map.clickMarker(stockholm);
        map.clickInfoWindow(stockholm);
        Activity detail = AppHost.follow(screen, 5000);

        GoogleMap detailMap = mapIn(detail, MapFragment.class, 1);
        // The expected position is built from float literals, and LatLng compares doubles exactly,
        // so it matches only coordinates that were held as floats too.
        assertEquals(new LatLng(59.33f, 18.06f), detailMap.getMarkers().get(0).getPosition());
        assertTrue(AppHost.visibleTexts(detail).toString(),
                AppHost.visibleTexts(detail).containsAll(List.of("Stockholm", "Capital")));
    }

    @Test
    public void placesTogglesBetweenMapAndList() throws Exception {
        Activity screen = AppHost.tap(maps, "Places");
        mapIn(screen, SelectionMapFragment.class, 3);
        // Before the toggle only the map shows, so no list row text such as Uppsala is visible.
        assertFalse(AppHost.visibleTexts(screen).contains("Uppsala"));

        shadowOf(screen).clickMenuItem(IdRes.toggleMenuItemId);
        idle();

        assertTrue(AppHost.visibleTexts(screen).toString(), AppHost.visibleTexts(screen).contains("Uppsala"));
        // After the toggle the map fragment is still attached but hidden.
        assertTrue(find(((FragmentActivity) screen).getSupportFragmentManager(), SelectionMapFragment.class).isHidden());
    }

    @Test
    public void placeDetailShowsItsPinAndValues() throws Exception {
        Activity screen = AppHost.tap(maps, "Place detail");
        GoogleMap map = mapIn(screen, MapFragment.class, 1);

        // The place detail has one pin at the place's float coordinates and zooms to 15.
        assertEquals(new LatLng(59.325f, 18.07f), map.getMarkers().get(0).getPosition());
        assertEquals(15f, map.getCameraPosition().zoom, 0f);
        List<String> texts = AppHost.visibleTexts(screen);
        assertTrue(texts.toString(), texts.containsAll(List.of("Gamla stan", "Old town")));
        // The pin's own bindings are not list rows.
        assertFalse(texts.contains("59.325,18.07"));
    }

    /** The stand-in map of the screen's map fragment, once it holds the given number of pins. */
    static GoogleMap mapIn(Activity screen, Class<? extends Fragment> type, int pins) throws InterruptedException {
        Fragment owner = find(((FragmentActivity) screen).getSupportFragmentManager(), type);
        // The failure message names the fragment class that was not found.
        assertNotNull("no " + type.getSimpleName(), owner);
        SupportMapFragment mapFragment = find(owner.getChildFragmentManager(), SupportMapFragment.class);
        // A one-element array lets the lambda store the map, since it cannot assign a local
        // variable.
        final GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(googleMap -> map[0] = googleMap);
        long end = System.currentTimeMillis() + 10000;
        // Waits until the map has arrived and holds at least the given number of pins, or until 10
        // s pass. The asserts after the loop then fail if the map never came and demand the exact
        // count, so extra pins fail as well.
        while (System.currentTimeMillis() < end && (map[0] == null || map[0].getMarkers().size() < pins)) {
            idle();
            Thread.sleep(20);
        }
        assertNotNull("map never ready", map[0]);
        assertEquals(pins, map[0].getMarkers().size());
        return map[0];
    }

    @SuppressWarnings("unchecked")
    static <T> T find(FragmentManager manager, Class<T> type) {
        // Depth-first search: each fragment is tested before its children, the first match in
        // manager order wins, and null comes back when nothing matches; the cast is sound because
        // isInstance passed.
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
            T inner = find(fragment.getChildFragmentManager(), type);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
