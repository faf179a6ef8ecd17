/*
 * Shows content items as pins on a Google map, optionally with a highlighted pin for the selected
 * item and a second set of pins read from a static JSON file. loadContent fills the marker lists,
 * hue, flags and combined bounds in a ContentHolder, whose setContent then calls attachMap to
 * request the map. onMapReady adds all pins and moves the camera, and onStart repeats the pin
 * setup when the map already exists. Google marker ids are stored back on each MapMarker, so an
 * info window click can be traced to its content node and opened as a detail action. A reset
 * button and the first camera change both call moveCamera, which zooms to one pin or fits the
 * bounds.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.ContentHolder;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonArrayNode;
import se.lanteno.dynapp.resources.IdRes;
import se.lanteno.dynapp.resources.LayoutRes;

public class SelectionMapFragment extends BaseContentFragment implements OnMapReadyCallback,
    GoogleMap.OnCameraChangeListener {

  private static final String TAG = SelectionMapFragment.class.getSimpleName();
  /**
   * Hue of the additional-location pins. It is 210 unless the configuration gives one within 0 to
   * 330.
   */
  private float markerHue;
  private ContentArray content = null;
  private BindingRegistry itemBindings = null;
  private List<MapMarker> markers = null;
  /**
   * Spans the selection marker, item markers and additional markers. It stays null when none of
   * them had a position.
   */
  private LatLngBounds bounds = null;
  
  private List<MapMarker> additionalMarkers = null;
  private MapMarker selectionMarker;
  private BindingRegistry selectionBindings;
  private GoogleMap map;
  private boolean showUserPosition;
  /**
   * Configured action and parameter for the detail screen, resolved per marker against its content
   * node in openDetail.
   */
  private String detailAction = null;
  private String detailParameter = null;
  private boolean forwardContent;

  private void addMarkers(GoogleMap map, List<MapMarker> markers, Float color) {
    ResourceLoader loader = new ResourceLoader(getActivity(), instanceId);
    if (markers != null) {
      for (MapMarker marker : markers) {
        Marker googleMarker = map.addMarker(marker.toMarkerOptions(loader, color));
        // The id links the Google marker back to this MapMarker, and the info window listener
        // compares against it.
        marker.setMarkerId(googleMarker.getId());
      
      }
    }
  }

  private void clearMap() {
    if (map != null) {
      map.clear();
    }
  }


  private void openDetail(MapMarker marker) {
	  ContentNode content = marker.getContentItem();
	  
    Action.ActionBuilder builder = new Action.ActionBuilder();
    // With forwardcontent set, the whole content list goes along with the detail action, not only
    // the tapped item.
    if(forwardContent) {
		builder.setContentList(this.content);
	}
    builder.setActionResolved(getActivity(), detailAction, content);
    builder.setParameterResolved(getActivity(), detailParameter, content);
    builder.setParent(getActionState());
    builder.setSelectionContent(content);
    
    builder.execute(getActivity());
  }

  private void loadContent() {
    runBackgroundTask(new ContentHolder<Void>() {

      @Override
      public Void getContent() {
        // Additional locations are loaded first, so their markers are already present when the
        // bounds are collected below.
        loadAdditionalLocations();
        content = getContentItem();

        JSONObject theme = getListConfig();
        if (theme != null) {
          showUserPosition = theme.optBoolean("showuserposition", false);
          detailAction = theme.optString("detailaction");
          detailParameter = theme.optString("detailparameter");
          forwardContent = theme.optBoolean("forwardcontent",false);
          
          itemBindings = new BindingRegistry(theme.optJSONArray("itembindings"));
          if (itemBindings != null && content != null) {
            markers = MapMarker.createMarkers(getActivity(), content, itemBindings);
          }
          
          
          LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
          // The selection marker comes from the action's selection content and is read through the
          // separate "bindings" array.
          selectionMarker= createSelectionMarker(theme);
          
          if(selectionMarker != null)
          {
        	  boundsBuilder.include(selectionMarker.getPosition());
          }

          if (markers != null) {
            for (MapMarker marker : markers) {
              if (marker.getPosition() != null) {
                boundsBuilder.include(marker.getPosition());
              }
            }
          }

          if (additionalMarkers != null) {
            for (MapMarker marker : additionalMarkers) {
              if (marker.getPosition() != null) {
                boundsBuilder.include(marker.getPosition());
              }
            }
          }


          // LatLngBounds.Builder throws IllegalStateException when no point was included.
          try {
            bounds = boundsBuilder.build();
          } catch (IllegalStateException e) {
            //bounds = null if there are no markers
            bounds = null;
          }
        }
        return null;
      }

	@Override
      public void setContent(Void dummy) {
        // attachMap requests the map only once the fields above are filled, so onMapReady sees the
        // loaded markers.
        attachMap();
      }

	@Override
	public void reset() {
		super.reset();
		// Pins from a previous load are removed when the holder resets.
		clearMap();
	}
      
    });
    
  }


private MapMarker createSelectionMarker(JSONObject theme) {
	JSONArray bindings = theme.optJSONArray("bindings"); 
	ContentNode actionContent = getActionState().getSelectionContent();
	if(bindings != null && actionContent!= null)
	{
		// Kept in a field; the selection marker reads its values through this registry.
		selectionBindings = new BindingRegistry(bindings);
		 try {
			 return new MapMarker(getActivity(), actionContent,
					 selectionBindings);
		 }
		 catch (IllegalArgumentException e) {
			//Could not create map marker. Log the error. 
	    	Log.e(TAG, "Could not parse selection marker", e);
	    	return null;
		 }
	}
	
	return null;	 
}

private void loadAdditionalLocations() {
    if(getListConfig() == null) return;
  
    // Additional markers are reset at the start of every load, so a missing or failing
    // configuration leaves none.
    additionalMarkers = null;
		JSONObject locationInfo = getListConfig().optJSONObject("additionallocations");
		if (locationInfo != null) {
			try {
				markerHue = (float) locationInfo.optDouble("hue", 210);
				
				// Hues outside 0 to 330 fall back to 210; for example, 345 becomes 210.
				if(markerHue < 0 || markerHue > 330)
					markerHue = 210;
				// Load contents
				String contentPath = locationInfo.getString("content");
				// Check if content is set and points to a JSON file
				if (!TextUtils.isEmpty(contentPath)
						&& contentPath.endsWith(".json")) {

					// Read the content as a JSONObject with an item array, or else as a JSONArray
					String content = getBridge().readVerifiedString(contentPath);
					JSONArray contentArray;
					try {
						// A JSON object is searched for its item array under itemcontentkey,
						// default "items". If the text isn't an object, it is parsed as a plain
						// array. An object without that key gives a null array and no markers.
						contentArray = new JSONObject(content).optJSONArray(locationInfo.optString("itemcontentkey", "items"));
					} catch (JSONException e) {
						contentArray = new JSONArray(content);
					}

					// Extract bindings
					ContentArray contentNodes = null;
					BindingRegistry locationBindings = null;
					if (contentArray != null) {
						locationBindings = new BindingRegistry(
								locationInfo.getJSONArray("itembindings"));
						contentNodes = new JsonArrayNode(contentArray);
					}

					// If both is present create markers
					if (locationBindings != null && contentPath != null)
						additionalMarkers = MapMarker.createMarkers(getActivity(),
								contentNodes, locationBindings);

				}
			} catch (Exception e) {
				//Something went wrong. Log the error. 
				Log.e(TAG, "Could not load static content");
			}	
		}
  }

  private void attachMap() {
    // Content loaded after the screen was left has no map to go to.
    if (!isAdded()) {
      return;
    }
    SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("map");
    // The map fragment is added under the tag "map" in onCreateView; without it there is no map to
    // request.
    if (mapFragment == null) {
      Log.w(TAG, "Can not reload map before content is loaded");
      return;
    }
    // Request the map; the markers are added in onMapReady.
    mapFragment.getMapAsync(this);
  }
  
  private void moveCamera(boolean animate)
  {
	  if(map == null)
	  {
		  Log.e(TAG, "Can not reset null map.");
		  return;
	  }
	  
	    //Only update if there are markers. 
	    if(markers == null && selectionMarker == null) return;

		CameraUpdate camera;

		// Zoom in on a single marker. 
		if ((markers != null && markers.size() == 1 && selectionMarker == null) 
				|| (markers == null && selectionMarker != null))
			camera = CameraUpdateFactory.newLatLngZoom((selectionMarker != null ? selectionMarker
					: markers.get(0)).getPosition(), 15);
		else if (bounds != null)
			//Update zoom to fit all markers.
			camera = CameraUpdateFactory.newLatLngBounds(bounds, 128);
		else
			// Use default zoom
			camera = CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 1);
		
		// Update the camera.
		try {
			if (animate)
				map.animateCamera(camera);
			else
				map.moveCamera(camera);
		}
		catch (IllegalStateException e) {
			Log.e(TAG, "Could not move camera", e);
		}
  }
  
  @Override
  public void onLocaleChanged(String locale) {
    super.onLocaleChanged(locale);
    // A locale change reloads all content and markers, which ends in attachMap and a new
    // onMapReady.
    loadContent();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View result = super.onCreateView(inflater, container, savedInstanceState);

    ImageView refresh = (ImageView) inflater.inflate(LayoutRes.map_reset_button, (ViewGroup) result.findViewById(IdRes.map_overlay),
        true).findViewById(IdRes.map_reset_button);
    refresh.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The reset button re-centres with animation, using the same rules as the first view.
        moveCamera(true);
      }
    });

    GoogleMapOptions map = new GoogleMapOptions();
    // Compass, tilt gestures and the map toolbar are turned off for this map.
    map.compassEnabled(false);
    map.tiltGesturesEnabled(false);
    map.mapToolbarEnabled(false);
    SupportMapFragment mapFragment = SupportMapFragment.newInstance(map);

    // @formatter:off
    // A map fragment restored by the child fragment manager, e.g. after rotation, is kept.
    if (getChildFragmentManager().findFragmentByTag("map") == null) {
      FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
      transaction.add(IdRes.map_fragment_container, mapFragment, "map");
      transaction.commit();
    }
    // @formatter:on

    loadContent();
    return result;
  }

  @Override
  protected boolean showsProgressOnLoad() {
    return false;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Before onMapReady has run, map is null, and the pins are added in onMapReady instead.
    if (map == null) {
      Log.e(TAG, "Unable to add markers to null map");
      return;
    }

    // Clearing first keeps pins from being added twice when the fragment starts again with the
    // same map.
    map.clear();
    map.setMyLocationEnabled(showUserPosition);
    map.setOnCameraChangeListener(this);
    
    listenForInfoWindowClicks(map);
    
    // The selection marker is placed with the same hue as in onMapReady.
    addMarkers(map, markers, null);
    if (selectionMarker != null) {
      Marker selMarker = map.addMarker(selectionMarker
          .toMarkerOptions(new ResourceLoader(getActivity(), instanceId), 240f));
      selectionMarker.setMarkerId(selMarker.getId());
    }
    addMarkers(map, additionalMarkers, markerHue);
  }

  private void listenForInfoWindowClicks(GoogleMap map) {
    map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
		@Override
		public void onInfoWindowClick(Marker marker) {
			// Only item markers open a detail; selection and additional pins match no entry and do
			// nothing.
			if(markers == null)
				return;
			
			for(MapMarker i : markers)
			{
				if(marker.getId().equals(i.getMarkerId()))
				{
					openDetail(i);
					break;
				}
			}
					
		}
	});
  }

	@Override
	public void onCameraChange(CameraPosition position) {
		if (map == null) {
			Log.e(TAG, "Unable to update with null map");
			return;
		}

		  // Only the first camera change is handled: the camera is placed once without animation,
		  // then the listener is removed.
		  moveCamera(false);
		map.setOnCameraChangeListener(null);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		// Clearing drops pins from an earlier load before the current ones are added.
		googleMap.clear();
		// onStart ran before the map was ready, so the pin taps are listened for here.
		listenForInfoWindowClicks(googleMap);
		googleMap.setMyLocationEnabled(showUserPosition);

		ResourceLoader loader = new ResourceLoader(getActivity(), instanceId);

		addMarkers(googleMap, markers, null);
		if (selectionMarker != null) {
			Marker selMarker = googleMap.addMarker(selectionMarker
					.toMarkerOptions(loader,240f));
			selectionMarker.setMarkerId(selMarker.getId());
		}
		addMarkers(googleMap, additionalMarkers, markerHue);
		// The camera animates to the pins only after they are all in place.
		moveCamera(true);
	}

	  public static class DetailFactory implements FragmentFactory2 {

	        @Override
	        public Fragment createFragment(Action details) {
	            SelectionMapFragment fragment = new SelectionMapFragment();
	            SelectionMapFragment.withAction(fragment, details);
	            return fragment;
	        }

	        @Override
	        public ScreenMode getMode() {
	            // Registers the map for the DETAIL screen mode.
	            return ScreenMode.DETAIL;
	        }
	    }
}
