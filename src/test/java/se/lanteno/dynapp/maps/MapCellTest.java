/*
 * Tests the map cell twice: on the "Map cell" screen under Maps, which holds two map cells, and on
 * a bare SupportMapFragment handed straight to a MapCell. The first test tells the two maps apart
 * by pin count and drags the single pin, reading the event that posts the new place. It then
 * checks the item pins and that a tap on one leads to a screen holding a MapFragment. The second
 * test checks that a tapped pin runs the action of its own item when an earlier item has no
 * coordinate. cellMaps and collect walk the fragment tree to gather the maps, polling until both
 * have pins.
 */
package se.lanteno.dynapp.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.cell.dynamic.camera.MapCell;
import se.lanteno.dynapp.content.JsonArrayNode;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.view.MapFragment;

@RunWith(RobolectricTestRunner.class)
public class MapCellTest {

    @Test
    public void mapCellShowsPinsPostsDragsAndOpensItemActions() throws Exception {
        Activity screen = AppHost.tap(AppHost.tap(AppHost.start(), "Maps"), "Map cell");
        List<GoogleMap> maps = cellMaps(screen);
        // The maps arrive in fragment-tree order, so they are told apart by content: the one with
        // exactly one marker is the draggable position cell, and the other holds the item pins.
        GoogleMap pinMap = maps.get(0).getMarkers().size() == 1 ? maps.get(0) : maps.get(1);
        GoogleMap itemMap = pinMap == maps.get(0) ? maps.get(1) : maps.get(0);

        // The single position with its draggable pin; a drag moves it and posts the new place.
        Marker pin = pinMap.getMarkers().get(0);
        assertEquals(new LatLng(59.325, 18.07), pin.getPosition());
        assertEquals(12f, pinMap.getCameraPosition().zoom, 0f);
        // dragMarker stands in for a user drag; the cell must move the same marker rather than add
        // one, and post the new place as JSON with lat and lon.
        pinMap.dragMarker(pin, new LatLng(59.5, 18.5));
        assertEquals(1, pinMap.getMarkers().size());
        // getLastEvent returns the last event posted under this key on this screen, or null, which
        // the next assert rejects.
        Event moved = EventBus2.Companion.getLastEvent(screen, "event:view/pin/pin");
        assertNotNull(moved);
        JSONObject value = new JSONObject(moved.getValue());
        assertEquals(59.5, value.getDouble("lat"), 1e-9);
        assertEquals(18.5, value.getDouble("lon"), 1e-9);

        // Pins from the item bindings, each drawn with its title; a tap runs the item action.
        List<String> titles = new ArrayList<>();
        for (Marker marker : itemMap.getMarkers()) {
            titles.add(marker.getTitle());
            assertNotNull(marker.getIcon());
        }
        assertEquals(List.of("Stockholm", "Uppsala"), titles);
        // Tapping the second pin, Uppsala, runs the item action; AppHost.follow waits up to 5000
        // ms for the screen that action starts.
        itemMap.clickMarker(itemMap.getMarkers().get(1));
        Activity detail = AppHost.follow(screen, 5000);
        assertNotNull(MapScreensTest.find(((FragmentActivity) detail).getSupportFragmentManager(), MapFragment.class));
    }

    @Test
    public void pinTapRunsItsOwnItemWhenAnEarlierItemHasNoPlace() throws Exception {
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SupportMapFragment fragment = SupportMapFragment.newInstance();
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        List<GoogleMap> maps = new ArrayList<>();
        // The callback only adds the map once it is delivered, so the looper is idled before
        // maps.get(0) is read.
        fragment.getMapAsync(maps::add);
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = maps.get(0);
        // The item action is a toast whose parameter is "$name", so a tap shows the name of the
        // tapped pin's item.
        JSONObject config = new JSONObject("{\"enableinteraction\":true,\"itemaction\":{\"action\":\"toast\",\"parameter\":\"$name\"}}");
        MapCell cell = new MapCell(screen, config);
        // The first item has no pincoordinate and so gets no pin, leaving Uppsala's pin at a
        // different index than its item; the toast proves the tap ran Uppsala's action, not the
        // action of the item at the marker's index.
        cell.applyConfig(map, new JsonArrayNode("[{\"name\":\"Nowhere\"},"
                + "{\"name\":\"Uppsala\",\"pincoordinate\":\"59.86,17.64\",\"pinicon\":\"backend-placeholder.png\"}]"), config);

        List<Marker> markers = map.getMarkers();
        // The last marker is tapped, so the test does not depend on how many markers were drawn.
        map.clickMarker(markers.get(markers.size() - 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Uppsala", ShadowToast.getTextOfLatestToast());
    }

    /** The stand-in maps of the screen's map cells, once both have their pins. */
    private static List<GoogleMap> cellMaps(Activity screen) throws InterruptedException {
        // A LinkedHashSet holds each map once, even though collect asks every SupportMapFragment
        // again on each pass, and keeps them in the order first found.
        java.util.Set<GoogleMap> maps = new java.util.LinkedHashSet<>();
        // Polls for at most 10 s, idling the main looper before and after asking for the maps so
        // that both fragment work and the getMapAsync callbacks get to run.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment fragment : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
                collect(fragment, maps);
            }
            shadowOf(Looper.getMainLooper()).idle();
            List<GoogleMap> ready = new ArrayList<>(maps);
            // Ready only when exactly two maps are known and each has a marker; otherwise the loop
            // sleeps 20 ms and tries again, and on timeout it fails with the number of maps found.
            if (ready.size() == 2 && !ready.get(0).getMarkers().isEmpty() && !ready.get(1).getMarkers().isEmpty()) {
                return ready;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("map cells not ready: " + maps.size());
    }

    /**
     * Recurses through each fragment's child fragments, so a SupportMapFragment nested at any
     * depth is asked for its map.
     */
    private static void collect(Fragment fragment, java.util.Set<GoogleMap> maps) {
        if (fragment instanceof SupportMapFragment) {
            ((SupportMapFragment) fragment).getMapAsync(maps::add);
        }
        for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
            collect(child, maps);
        }
    }
}
