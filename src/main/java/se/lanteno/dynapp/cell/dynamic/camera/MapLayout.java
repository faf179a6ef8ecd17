/*
 * Hosts a SupportMapFragment inside a frame and hands the ready GoogleMap to a callback to draw
 * on. The fragment is added when the view is attached, then removed with the map reference cleared
 * when the view is detached. Position, config and item list arrive through setters, and refreshMap
 * replays whichever mode is current once the map exists. Because of that, setters called before
 * the map is ready take effect in onMapReady. When interaction is enabled, touches open and close
 * nested scrolls with the parent.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.cell.dynamic.ScrollableCell;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.util.UrlUtils;
import timber.log.Timber;

public class MapLayout extends FrameLayout implements OnMapReadyCallback, ScrollableCell, androidx.core.view.NestedScrollingChild {
    /**
     * Implemented by the cell that draws on the map. Each refresh calls exactly one of the two
     * methods.
     */
    public interface MapLayoutCallback {
        void showPosition(GoogleMap map, double latitude, double longitude);

        void applyConfig(GoogleMap map, ContentArray itemData, JSONObject config);
    }

    private GoogleMap googleMap;

    private SupportMapFragment mapFragment;

    /**
     * A random tag, shared by every MapLayout because the field is static.
     */
    private static final String fragmentTag = UUID.randomUUID().toString();

    private final androidx.core.view.NestedScrollingChildHelper nestedScrollHelper;

    private double latitude, longitude;
    private JSONObject config;
    private ContentArray positionList;
    private boolean usePositionList;

    private boolean interactionEnabled;
    private MapLayoutCallback listener;

    public MapLayout(Context context) {
        super(context);

        // The fragment transaction adds the map fragment into this view by id, so the view needs a
        // generated one.
        setId(UrlUtils.generateViewId());

        nestedScrollHelper = new androidx.core.view.NestedScrollingChildHelper(this);
    }

    /**
     * Does nothing until onMapReady stores the map, and setListener must have been called by then.
     * The list path needs both a list and a config. Otherwise the stored latitude and longitude
     * are shown, which are 0,0 until scrollTo sets them.
     */
    private void refreshMap() {
        if (googleMap == null) {
            return;
        }

        if (usePositionList && config != null) {
            listener.applyConfig(googleMap, positionList, config);
        } else {
            listener.showPosition(googleMap, latitude, longitude);
        }
    }

    @Override
    public void scrollTo(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;

        this.usePositionList = false;
        this.positionList = null;

        refreshMap();
    }

    public void setListener(MapLayoutCallback listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollHelper.isNestedScrollingEnabled();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The context must be a FragmentActivity, or this cast throws.
        FragmentManager fragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
        SupportMapFragment fragment = SupportMapFragment.newInstance();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(getId(), fragment, fragmentTag);
        // commitAllowingStateLoss lets the add go through even after the activity state has been
        // saved.
        transaction.commitAllowingStateLoss();
        mapFragment = fragment;

        // The map arrives later, in onMapReady.
        fragment.getMapAsync(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clearing googleMap turns refreshMap into a no-op until a new fragment reports ready
        // after the next attach.
        if (mapFragment != null) {
            ((FragmentActivity) getContext()).getSupportFragmentManager().beginTransaction()
                    .remove(mapFragment).commitAllowingStateLoss();
            mapFragment = null;
            googleMap = null;
        }

        nestedScrollHelper.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With interaction off, the normal FrameLayout interception applies.
        if (!interactionEnabled) {
            return super.onInterceptTouchEvent(ev);
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // vertical | horizontal scroll axes
                nestedScrollHelper.startNestedScroll(3);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                nestedScrollHelper.stopNestedScroll();
                break;
        }

        // Never intercepts, so the map always gets the touches. The switch above only opens and
        // closes a nested scroll around each gesture.
        return false;
    }

    @Override
    public void setConfig(String json) {
        try {
            // A value starting with config- is treated as a resource name and loaded through
            // ResourceLoader; anything else is parsed as JSON text. On any failure, config keeps
            // its previous value and only an error is logged.
            String jsonData = json.startsWith("config-") ? new ResourceLoader(getContext()).readString(json) : json;
            config = new JSONObject(jsonData);
            refreshMap();
        } catch (JSONException | NullPointerException | IOException e) {
            Timber.e("Not able to read config");
        }
    }

    public void setEnableInteraction(boolean enable) {
        this.interactionEnabled = enable;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public void setPositionList(ContentArray positionList) {
        this.usePositionList = true;
        this.positionList = positionList;
    }

    @Override
    public boolean startNestedScroll(int axis) {
        return nestedScrollHelper.startNestedScroll(axis);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollHelper.stopNestedScroll();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Nested scrolling is turned on only once a map exists.
        setNestedScrollingEnabled(true);

        refreshMap();
    }
}
