/*
 * Turns one content node into a map pin by reading four bound values (location, icon, title,
 * subtitle) through a BindingRegistry, and turns that pin into Google Maps MarkerOptions.
 * createMarkers builds one marker per node and drops nodes whose location can't be parsed.
 * toMarkerOptions prefers a locally stored icon and otherwise uses a default pin tinted with the
 * given hue. Tinted descriptors are shared across all markers through a static, weakly held cache.
 * The marker id is set after the pin is added to a map, so a later click can be matched back to
 * the content node.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;

public class MapMarker {

	private static final String TAG = "b0";
	
	private final String iconUrl;
	private final LatLng position;
	private final String title;
	private final String subtitle;
	
	/**
	 * Keyed by hue. Weak references let unused descriptors be collected, after which
	 * toMarkerOptions creates and caches a new one.
	 */
	private static final Map<Float,WeakReference<BitmapDescriptor>> iconCache = new HashMap<Float, WeakReference<BitmapDescriptor>>();
	
	private String markerId = null;
	
	private final ContentNode contentItem;
	
	public MapMarker(Context context, ContentNode contentItem, BindingRegistry bindings)
	{
		// parsePosition throws IllegalArgumentException on a missing or malformed location, so a
		// node without a usable location never yields a marker.
		position = parsePosition(bindings.getBoundValue(context, "pinlocation", contentItem));
		iconUrl = bindings.getBoundValue(context, "pinicon", contentItem);
		title = bindings.getBoundValue(context, "pintitle", contentItem);
		subtitle = bindings.getBoundValue(context, "pinsubtitle", contentItem);
		
		this.contentItem= contentItem;
	}
	
	  public static List<MapMarker> createMarkers(Context context, ContentArray content, BindingRegistry itemBindings) {
		    List<MapMarker> result = new ArrayList<MapMarker>();
		    for (int i = 0; i < content.size(); i++) {
		    	ContentNode source = content.get(i);
		      // NumberFormatException from parsePosition is also an IllegalArgumentException, so
		      // nodes with non-numeric coordinates are logged and skipped. The list holds only the
		      // nodes that parsed.
		      try {
					
			      MapMarker newMarker = new MapMarker(context, source, itemBindings);
			      result.add(newMarker);
		      } catch (IllegalArgumentException e) {
		    	  //Could not create map marker. Log the error. 
		    	  Log.e(TAG, "Failed to create map marker", e);
		      }
		    }
		    return result;
		  }
	
	public static LatLng parsePosition(String value)
	{
	    if (value != null) {
	      // Spaces are removed before splitting, so "59.3, 18.1" becomes "59.3,18.1" and yields
	      // latitude 59.3 and longitude 18.1. A null value, or anything other than exactly two
	      // parts, falls through to the exception.
	      String dirtyPos = value.replace(" ", "");
	      String[] pos = dirtyPos.split(",");
	      if (pos.length == 2)
	      {
		      float lat = Float.parseFloat(pos[0]);
		      float lng = Float.parseFloat(pos[1]);
		      return new LatLng(lat, lng);
	      }
	    }
	    throw new IllegalArgumentException("Could not parse " + value);
	}
	
	public MarkerOptions toMarkerOptions(ResourceLoader loader, Float color) {
	    MarkerOptions markerOptions = new MarkerOptions();
	    markerOptions.position(getPosition());
	    markerOptions.title(getTitle());
	    markerOptions.snippet(getSubtitle());
	    // A locally available icon wins over the hue. With no local icon and a null hue, no icon
	    // is set and the map shows its default pin.
	    if ((getIconUrl() != null) && loader.existsLocally(getIconUrl())) {
	      markerOptions.icon(loadIcon(loader));
	    }
	    else if(color != null)
	    {
            WeakReference<BitmapDescriptor> weakIcon = iconCache.get(color);
            // The descriptor is read through the reference twice and checked for null, since the
            // collector can clear it at any time.
            BitmapDescriptor  icon = weakIcon != null && weakIcon.get() != null?(BitmapDescriptor) iconCache.get(color)
                    .get() : null;

            if (icon != null) {
                //Load from cache
                markerOptions.icon(icon);
            } else {
            	//Load new icon
                icon = BitmapDescriptorFactory.defaultMarker(color);

                //Cache icon
                iconCache.put(color, new WeakReference<BitmapDescriptor>(icon));
                markerOptions.icon(icon);
            }
	    }

	    return markerOptions;
	  }


	public String getIconUrl() {
		return iconUrl;
	}

	public String getMarkerId() {
		return markerId;
	}

	public ContentNode getContentItem() {
		return contentItem;
	}
	
	public LatLng getPosition() {
		return position;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getTitle() {
		return title;
	}
	
	public BitmapDescriptor loadIcon(ResourceLoader loader) {
		// A null, empty or not locally stored URL returns null without opening anything.
		if(getIconUrl() != null && getIconUrl().length() > 0 && loader.existsLocally(getIconUrl())){
		    try {
		      InputStream in = loader.openStream(getIconUrl());
		      try {
		        Bitmap map = BitmapFactory.decodeStream(in);
		        return BitmapDescriptorFactory.fromBitmap(map);
		      } finally {
		        if (in != null) {
		          in.close();
		        }
		      }
		    } catch (IOException e) {
		      Log.e(TAG, "Failed to load icon " + getIconUrl(), e);
		    }
		}
	    return null;
	}

	public void setMarkerId(String id) {
		this.markerId = id;
	}

	@Override
	public String toString() {
		return getTitle() + " " + getSubtitle() + " "  + getPosition() + " " + getIconUrl() + " " + getContentItem(); 
	}
}
