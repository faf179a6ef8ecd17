/*
 * Shows one content item as a map marker above a list of its bound fields. onCreate takes the item
 * from the fragment content or, failing that, from the action's selection. It reads the pin
 * location and icon through the bindings, then removes those two bindings so the list shows only
 * the rest. onCreateView adds a Google Maps child fragment once, centred on the pin when known,
 * and fills the list; onStart requests the map, and onMapReady places the marker with the icon
 * when it exists locally. The nested factory creates the fragment for detail mode from an action.
 */
package se.lanteno.dynapp.view;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

import se.lanteno.dynapp.ActionListAdapter;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.Res;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.content.ContentNode;

public class MapFragment extends BaseContentFragment
        implements OnMapReadyCallback {
    private static final String TAG = MapFragment.class.getSimpleName();

    /**
     * Stays null when neither source provides an item. That leaves bindings and mapPosition unset,
     * so the map shows no marker and the list gets no adapter.
     */
    private ContentNode content = null;
    /**
     * Null until a location parses; both the initial camera and the marker depend on it.
     */
    private LatLng mapPosition = null;
    private String iconUrl = null;
    /**
     * Null when no content or list config is available, or when the bindings array cannot be read;
     * onCreateView then sets no adapter on the list.
     */
    private BindingRegistry bindings = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        content = getContentObject();
        if (content == null) {
            content = getActionState().getSelectionContent();
        }
        if (content == null) {
            return;
        }

        if (getListConfig() == null) {
            return;
        }

        try {
            // A missing or non-array bindings entry throws JSONException here, before bindings is
            // assigned.
            bindings = new BindingRegistry(getListConfig().getJSONArray("bindings"));
            String position = bindings.getBoundValue(getActivity(), "mappinlocation", content);
            // The icon is applied to the map marker instead of the list
            iconUrl = bindings.getBoundValue(getActivity(), "mappinicon", content);

            // Removal happens after both values are read, so the list adapter built in
            // onCreateView does not show them as rows.
            bindings.removeBinding("mappinicon");
            bindings.removeBinding("mappinlocation");

            // An IllegalArgumentException from parsing is logged below and leaves mapPosition
            // null, while the bindings already set stay usable for the list.
            mapPosition = MapMarker.parsePosition(position);
        } catch (JSONException ex) {
            Log.e(TAG, "Could not parse content", ex);
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "Could not parse position", ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup contentContainer = view.findViewById(Res.Id.content);

        // Inflate internal layout
        View parentView = inflater.inflate(
                Res.Layout.map, contentContainer, true);

        GoogleMapOptions mapSettings = new GoogleMapOptions();
        mapSettings.compassEnabled(false);
        mapSettings.zoomControlsEnabled(false);
        mapSettings.tiltGesturesEnabled(true);
        mapSettings.mapToolbarEnabled(false);
        mapSettings.rotateGesturesEnabled(false);
        // The camera starts on the pin at zoom 15; without a position, the map opens at its
        // default camera.
        if (mapPosition != null) {
            mapSettings.camera(CameraPosition.fromLatLngZoom(mapPosition, 15));
        }

        // The tag check avoids adding a second map when the view is recreated, since the child
        // fragment manager keeps the earlier fragment.
        if (getChildFragmentManager().findFragmentByTag("mapFragment") == null) {
            SupportMapFragment mapFragment = SupportMapFragment.newInstance(mapSettings);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(
                    Res.Id.mapContainer, mapFragment, "mapFragment");
            transaction.commit();
        }

        ListView listView = (ListView) parentView.findViewById(android.R.id.list);
        if (bindings != null) {
            // The same adapter serves as item click listener, so taps on list rows go to it.
            ActionListAdapter adapter = new ActionListAdapter(getActivity(), bindings, content);
            listView.setOnItemClickListener(adapter);
            listView.setAdapter(adapter);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Looks up the fragment added under the same tag in onCreateView, and requests the map on
        // every start.
        SupportMapFragment mapFragment =
                (SupportMapFragment) getChildFragmentManager()
                        .findFragmentByTag("mapFragment");

        if (mapFragment == null) {
            return;
        }

        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Clearing first keeps repeated callbacks from stacking duplicate markers.
        googleMap.clear();

        if (mapPosition != null) {
            ResourceLoader loader = new ResourceLoader(getActivity());
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(mapPosition);

            // Only icons already stored locally are used; otherwise, or when reading fails, the
            // marker keeps its default icon.
            if (iconUrl != null && loader.existsLocally(iconUrl)) {
                try (InputStream iconStream = loader.openStream(iconUrl)) {
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(
                            BitmapFactory.decodeStream(iconStream)));
                } catch (IOException ex) {
                    Log.e(TAG, "Failed to load icon " + iconUrl, ex);
                }
            }

            googleMap.addMarker(markerOptions);
        }
    }

    /** A factory responsible for creating map fragments */
    public static class MapFragmentFactory implements FragmentFactory2 {
        @Override
        public ScreenMode getMode() {
            return ScreenMode.DETAIL;
        }

        @Override
        public MapFragment createFragment(Action action) {
            MapFragment fragment = new MapFragment();
            // withAction ties the action to the new fragment, and onCreate later reads the content
            // and list config from it.
            BaseContentFragment.withAction(fragment, action);
            return fragment;
        }
    }
}
