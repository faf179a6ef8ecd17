/*
 * Configures a Google map inside a MapLayout from a JSON cell config, in one of two modes. In the
 * first it shows a single position, optionally marked with a pin that can be dragged and whose
 * position is posted as a scene event. In the second it draws a list of content items, each as its
 * own custom pin. apply binds the cell to its MapLayout and stores the theme, and the layout later
 * calls showPosition or applyConfig once its map is ready. Both paths share the markers list,
 * which is cleared before each redraw and is searched when a marker's info window or item action
 * is needed.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionGrantedResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.Action.ActionBuilder;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.ViewConfig;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.Scope;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.permission.PermissionListenerBase;
import se.lanteno.dynapp.resources.LayoutRes;

public class MapCell extends ViewConfig implements MapLayout.MapLayoutCallback {
    private static final String TAG = "u";
    private float zoomLevel;
    private boolean showPin;
    private boolean draggablePin;
    private boolean enableInteraction;
    private String pinColor;
    private MapLayout mapLayout;
    private ArrayList<Marker> markers = new ArrayList<>();
    private ThemeManager theme2;
    private Context context;

    public MapCell(Context context, JSONObject config) {
        super(context, config);

        // The zoom level is read as an int and clamped to 1..20, with 17 when the key is absent;
        // for example 25 becomes 20 and 0 becomes 1.
        zoomLevel = config.optInt("zoomlevel", 17);
        if (zoomLevel > 20) {
            zoomLevel = 20;
        } else if (zoomLevel < 1) {
            zoomLevel = 1;
        }

        showPin = config.optBoolean("displaypin", false);

        // The pin color name comes from theme.pincolor. When either key is missing, pinColor stays
        // null and only an info line is logged.
        try {
            JSONObject theme = config.getJSONObject("theme");
            pinColor = theme.getString("pincolor");
        } catch (JSONException e) {
            Log.i(TAG, "No pin color specified");
        }

        // Read from the key exactly as spelled, dragablepin, so the JSON has to use that spelling.
        draggablePin = config.optBoolean("dragablepin", false);
        enableInteraction = config.optBoolean("enableinteraction", false);
        // The context is kept for the bindings, actions, views and event posts made later from map
        // callbacks.
        this.context = context;

    }

    /**
     * Removes every marker from the map and empties the list. Clicks are matched against the
     * stored markers, so the list has to start empty before each redraw.
     */
    private void clearMarkers() {
        for (Marker rm : markers) {
            rm.remove();
        }
        markers.clear();
    }

    /**
     * Builds the pin event payload with lat and lon fields. Returns null when the JSON cannot be
     * built, and addPin then skips posting.
     */
    private String pinEventJson(LatLng latLng) {
        JSONObject markerData = new JSONObject();
        try {
            markerData.put("lat", latLng.latitude);
            markerData.put("lon", latLng.longitude);
            return markerData.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Could not create pin event", e);
        }
        return null;
    }

    /**
     * Resolves an item field through the item bindings when the config declares any; otherwise it
     * reads the key directly from the item node.
     */
    private String resolveText(String item, BindingRegistry bindings, ContentNode data) {
        if (bindings != null) {
            return bindings.getBoundValue(context, item, data);
        }
        return data.getString(item);

    }

    /**
     * Finds the item by comparing the clicked position with each stored marker. Each item marker
     * carries its item as its tag. Every marker at an equal position
     * matches, so the action runs once per match.
     */
    private void runItemAction(final Marker marker, JSONObject config, ContentArray dataList) {
        LatLng markerPos = marker.getPosition();
        for (int i = 0; i < markers.size(); i++) {
            if (markerPos.equals(markers.get(i).getPosition())) {
                try {
                    JSONObject itemAction = config.getJSONObject("itemaction");
                    ContentNode data = (ContentNode) markers.get(i).getTag();
                    ActionBuilder actionBuilder = new ActionBuilder();
                    actionBuilder.applyJson(context, itemAction, data, true);
                    actionBuilder.execute(context);
                } catch (JSONException e) {
                    Log.e(TAG, "Could not read itemaction");
                }
            }
        }
    }

    /**
     * Converts the theme color named by pinColor to HSV and returns its hue in degrees, the form
     * defaultMarker takes. theme2 is only set by apply, so apply must have run first.
     */
    private float pinHue() {
        final int color = theme2.getColor(pinColor);
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[0];
    }

    /**
     * Installs an adapter that builds each info window from the config's layout.cell value,
     * resolved against the item tagged on the marker. The marker is found by comparing positions,
     * as in runItemAction.
     */
    private void setupInfoWindow(GoogleMap googleMap, final ContentArray dataList, final JSONObject config, final BindingRegistry bindings) {
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                LatLng markerPos = marker.getPosition();
                for (int i = 0; i < markers.size(); i++) {
                    if (markerPos.equals(markers.get(i).getPosition())) {
                        try {
                            JSONObject layout = config.getJSONObject("layout");
                            String cellUrl = BindingResolver.resolveTextFromString(context, layout.optString("cell"), (ContentNode) markers.get(i).getTag());

                            // A null from getInfoWindow makes the map call getInfoContents, which
                            // also returns null, so the map's default title and snippet window is
                            // shown.
                            if (cellUrl.equals("default")) {
                                return null;
                            }

                            FrameLayout layoutCell = new FrameLayout(context);
                            layoutCell.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                            // The named cell is created with the info-window layout resource
                            // inside the wrap-content frame, using the same item bindings as the
                            // pins.
                            return ActionHandlerProvider.getActionHandler(context).createNamedView(context, layoutCell, cellUrl,
                                    LayoutRes.infoWindow, bindings, (ContentNode) markers.get(i).getTag(), null);
                        } catch (JSONException e) {
                            Log.e(TAG, "Could not read cell", e);
                        }
                    }
                }
                // No stored marker sits at the clicked position, so the default window is used.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });
    }

    /**
     * Called from both showPosition and applyConfig. In applyConfig the click listener set here is
     * later replaced by the item-aware one.
     */
    private void setupMapInteraction(final GoogleMap map) {
        // consume marker clicks
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker arg0) {
                return true;
            }
        });
        // With interaction off, the overlay covers the whole map, so map gestures do not reach it
        // and a tap becomes a click on the layout.
        if (!enableInteraction) {
            // transparent overlay that forwards clicks to the layout
            View transparentOverlay = new View(context);
            int color = context.getResources().getColor(android.R.color.transparent);
            transparentOverlay.setBackgroundColor(color);
            transparentOverlay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mapLayout.performClick();
                }
            });
            mapLayout.addView(transparentOverlay, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Centres on the point at the clamped zoom level, without animation.
     */
    private void moveCamera(GoogleMap map, LatLng latLng) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
    }

    /**
     * Adds one pin tinted with the pin hue and stores it in markers. It then posts the pin's
     * position on the topic event:view/<name>/pin.
     */
    private void addPin(final GoogleMap map, LatLng latLng) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(pinHue()));
        Marker marker = map.addMarker(markerOptions);
        marker.setDraggable(draggablePin);
        markers.add(marker);

        // The drag listener belongs to the whole map, so each call replaces the previous one. On
        // drag end the pin is rebuilt through this method, which posts the new position again.
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker arg0) {
                // Nothing
            }

            @Override
            public void onMarkerDrag(Marker arg0) {
                // Nothing
            }

            @Override
            public void onMarkerDragEnd(Marker arg0) {
                // The dragged pin is replaced, not joined, by the pin at its new place.
                LatLng position = arg0.getPosition();
                clearMarkers();
                addPin(map, position);
            }
        });

        // Without a view name there is no topic to post on, so only a warning is logged.
        final String name = getName();
        if (name != null) {
            String markerData = pinEventJson(latLng);
            if (markerData != null) {
                String topic = "event:view/" + getName() + "/pin";
                // Example: a cell named start with a pin at 59.3,18.0 posts a payload with lat
                // 59.3 and lon 18.0 on event:view/start/pin.
                Event e = new Event(Scope.SCENE, topic, markerData, true);
                EventBus2.Companion.post(context, e);
                Log.d(TAG, "Pin moved: " + e);
            }
        } else {
            Log.w(TAG, "Could not notify pin changed for " + getName());
        }
    }

    /**
     * Reads the item's pincoordinate as "lat,lon", split at the first comma; "59.33,18.06" places
     * the pin at latitude 59.33, longitude 18.06. Items with no comma or a non-numeric part are
     * skipped with a log line and add nothing to the bounds.
     */
    private void addItemPin(GoogleMap map, BindingRegistry bindings,
                            LatLngBounds.Builder builder, ContentNode item, PinRenderer pinRenderer) {
        MarkerOptions markerOptions = new MarkerOptions();
        String coordinate = resolveText("pincoordinate", bindings, item);

        if (coordinate != null && coordinate.contains(",")) {

            int comma = coordinate.indexOf(",");

            try {
                double latitude = Double.parseDouble(coordinate.substring(0, comma));
                // Everything after the first comma is parsed, so a third value makes parsing fail
                // and the item is skipped. Spaces around the numbers are accepted because
                // parseDouble trims them.
                double longitude = Double.parseDouble(coordinate.substring(comma + 1, coordinate.length()));
                markerOptions.position(new LatLng(latitude, longitude));
            } catch (NumberFormatException e) {
                Log.e(TAG, "Could not resolve position");
                return;
            }

            markerOptions.title(resolveText("title", bindings, item));
            markerOptions.snippet(resolveText("subtitle", bindings, item));
            String pinIcon = resolveText("pinicon", bindings, item);
            // Without a pinicon the marker is the tinted pin drawable with the optional pintitle
            // above it. With a pinicon, the image named by it is loaded and drawn instead.
            if (TextUtils.isEmpty(pinIcon)) {
                String labeledPinText = resolveText("pintitle", bindings, item);
                Bitmap pin = pinRenderer.createTitledPin(context, labeledPinText, theme2, pinColor);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(pin));
            } else {
                String labeledPinText = resolveText("pintitle", bindings, item);
                Bitmap pin = pinRenderer.createLabeledPin(context, labeledPinText, theme2,
                        pinIcon);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(pin));
            }
            Marker marker = map.addMarker(markerOptions);

            // Each placed pin widens the bounds that are later used to fit the camera.
            builder.include(marker.getPosition());

            // The item is kept as the marker tag, so info windows and item actions can reach the
            // data behind the pin.
            marker.setTag(item);
            markers.add(marker);
        } else {
            Log.w(TAG, "Could not resolve position");
        }
    }

    @Override
    public void showPosition(GoogleMap map, double latitude, double longitude) {
        LatLng pos = new LatLng(latitude, longitude);
        map.getUiSettings().setMapToolbarEnabled(false);
        moveCamera(map, pos);
        setupMapInteraction(map);
        if (showPin) {
            clearMarkers();
            addPin(map, pos);
        }
    }

    @Override
    public void applyConfig(final GoogleMap map, final ContentArray dataList, final JSONObject config) {
        // Item fields go through a binding registry only when itembindings is given; otherwise
        // resolveText reads raw item keys.
        JSONArray bindings = config.optJSONArray("itembindings");
        final BindingRegistry bindingRegistry = bindings != null ? new BindingRegistry(
                bindings) : null;

        map.getUiSettings().setMapToolbarEnabled(false);
        setupMapInteraction(map);

        LatLngBounds.Builder builder = LatLngBounds.builder();
        // Markers are cleared before the loop so only this list's pins remain.
        clearMarkers();

        PinRenderer pinRenderer = new PinRenderer(context);
        for (int i = 0; i < dataList.size(); i++) {
            addItemPin(map, bindingRegistry, builder, dataList.get(i), pinRenderer);
        }

        String focusOn = config.optString("focuson");
        // With two or more pins and focuson empty or allpins, the camera fits the bounds.
        // Otherwise, if there is at least one pin, it centres on the last pin added.
        if (markers.size() > 1 && (TextUtils.isEmpty(focusOn) || focusOn.equals("allpins"))) {
            // The padding is a fifth of the shorter side; a 1000 by 600 px layout gets 120 px.
            final int padding = Math.min(mapLayout.getWidth(), mapLayout.getHeight()) / 5;
            try {
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding));
            } catch (IllegalStateException e) {
                // A map not laid out yet has no size to fit the pins in; it centres on them.
                moveCamera(map, builder.build().getCenter());
            }
        } else if (markers.size() > 0) {
            moveCamera(map, markers.get(markers.size() - 1).getPosition());
        }

        // Whether the config has a layout decides both the info-window adapter and what a marker
        // tap does.
        final boolean layoutEnabled = config != null && config.has("layout");
        if (layoutEnabled) {
            setupInfoWindow(map, dataList, config, bindingRegistry);
        }
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                // returning true suppresses the default marker behaviour
                if (!layoutEnabled) {
                    runItemAction(marker, config, dataList);
                } else if (marker.isInfoWindowShown()) {
                    marker.hideInfoWindow();
                } else {
                    marker.showInfoWindow();
                }
                return true;
            }
        });

        if (layoutEnabled) {
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                @Override
                public void onInfoWindowClick(Marker marker) {
                    runItemAction(marker, config, dataList);
                }
            });
        }

        // The user location is requested through Dexter. The my-location layer and its button are
        // turned on only in the granted callback; the other outcomes are left to
        // PermissionListenerBase.
        if (config.optBoolean("showuserlocation", false)) {
            Dexter.withContext(context)
                    .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    .withListener(new PermissionListenerBase(context, Manifest.permission.ACCESS_FINE_LOCATION) {
                        @Override
                        public void onPermissionGranted(
                                PermissionGrantedResponse response) {
                            map.setMyLocationEnabled(true);
                            map.getUiSettings().setMyLocationButtonEnabled(true);
                        }
                    }).check();

        }
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams layoutParams, ThemeManager theme) {
        super.apply(view, layoutParams, theme);

        if (view instanceof MapLayout) {
            mapLayout = (MapLayout) view;
        } else {
            throw new RuntimeException("Trying to apply " + MapCell.class.getSimpleName()
                    + " to " + view.getClass().getSimpleName());
        }

        // Registering as the listener lets the layout call showPosition or applyConfig once its
        // map is ready.
        mapLayout.setListener(this);
        mapLayout.setEnableInteraction(enableInteraction);

        this.theme2 = theme;
    }
}
