/*
 * Ranges Bluetooth LE beacons for listen requests and publishes the beacons within each request's
 * distance as application-scope events. After location permission, a LISTEN action stores the
 * request by id. If the beacon service is already bound, ranging starts at once; otherwise the
 * service is bound, and onReady then registers this class as range notifier and starts every
 * request not yet running. Each ranging callback builds a JSON value per matching request, posts
 * it on the current activity's UI thread and counts it toward the request's limit. STOP or a
 * reached limit removes the request and stops its region unless another request still uses it. The
 * service is unbound once no request remains.
 */
package se.lanteno.dynapp.component.proximity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionGrantedResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappApplication;
import se.lanteno.dynapp.component.AbstractComponent;
import se.lanteno.dynapp.component.ActionComponent;
import se.lanteno.dynapp.component.ComponentFactory;
import se.lanteno.dynapp.component.ComponentStateException;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.Scope;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.permission.PermissionListenerBase;

public class ProximityComponent extends AbstractComponent implements BeaconServiceConnector.ReadyListener, RangeNotifier {
    private static final String TAG = "b";

    private final BeaconManager beaconManager;
    /**
     * Keyed by request id; a LISTEN with an existing id replaces the earlier request.
     */
    private final Map<String, ProximityRequest> activeRequests = new HashMap<>();
    private final BeaconServiceConnector connector;

    public ProximityComponent(Context appContext) {
        super(appContext);

        beaconManager = BeaconManager.getInstanceForApplication(appContext);
        connector = new BeaconServiceConnector(appContext, this);
    }

    private void startRanging(ProximityRequest request) {
        Region region = request.getRegion();

        if (region != null) {
            try {
                beaconManager.startRangingBeaconsInRegion(region);
                // Marked running only on success, so a failed start is retried by the next
                // rangeAllRegions.
                request.setRunning(true);
            } catch (RemoteException e) {
                Log.w(TAG, "Failed to start ranging for beacons in region: " + region);
            }
        } else {
            // A request without a uuid has no region. It stays stored and not running, so each
            // later rangeAllRegions logs this again.
            Log.e(TAG, "To listen for beacons, at least a uuid is needed: " + request.toString());
        }
    }

    private void rangeAllRegions() {
        for (ProximityRequest activeRequest : activeRequests.values()) {
            if (!activeRequest.isRunning()) {
                startRanging(activeRequest);
            }
        }
    }

    private String buildEventValue(Collection<Beacon> beacons, ProximityRequest request) throws
            JSONException {
        // A null result means nothing to publish; didRangeBeaconsInRegion then neither posts nor
        // counts toward the limit.
        if (beacons.isEmpty()) {
            return null;
        }

        // A single ranged beacon yields a JSON object, while two or more yield an array, even when
        // only one of them is in range.
        if (beacons.size() == 1) {
            Beacon beacon = beacons.iterator().next();
            return isWithinDistance(beacon, request) ? BeaconJsonMapper.forBeacon(beacon)
                    .toJson()
                    .toString() : null;
        }

        JSONArray beaconsJson = new JSONArray();

        for (Beacon beacon : beacons) {
            if (isWithinDistance(beacon, request)) {
                beaconsJson.put(BeaconJsonMapper.forBeacon(beacon).toJson());
            }
        }

        // For example, beacons at 1.0 and 12.0 with the default distance 10.0 give an array
        // holding only the first.
        return beaconsJson.length() > 0 ? beaconsJson.toString() : null;
    }

    private void refreshScanning() {
        // When the service is not yet bound, ranging starts later from onReady once it connects.
        if (beaconManager.isBound(connector)) {
            rangeAllRegions();
        } else {
            beaconManager.bind(connector);
        }
    }

    private boolean isWithinDistance(Beacon beacon, ProximityRequest request) {
        // Inclusive: a beacon exactly at the request's distance counts.
        return beacon.getDistance() <= request.getDistance();
    }

    private void stopRequest(String action) {
        ProximityRequest request = activeRequests.get(action);
        // An unknown id is ignored.
        if (request != null) {
            stopRanging(request);
        }
    }

    private void stopRanging(ProximityRequest request) {
        // Removed first, so the loop below only looks at the remaining requests.
        activeRequests.remove(request.getRequestId());

        boolean regionInUse = false;
        for (ProximityRequest other : activeRequests.values()) {
            // Region equality decides sharing: another request for the same region keeps that
            // region ranging.
            if (request.getRegion() != null && request.getRegion().equals(other.getRegion())) {
                regionInUse = true;
            }
        }

        if (!regionInUse) {
            try {
                beaconManager.stopRangingBeaconsInRegion(request.getRegion());
            } catch (RemoteException e) {
                Log.w(TAG, "Failed to stop ranging for beacons in region: " + request.getRegion());
            }
        }

        stopServiceIfIdle();
    }

    private void stopServiceIfIdle() {
        // Because of this unbind, a later LISTEN binds again and restarts ranging through onReady.
        if (activeRequests.size() < 1) {
            beaconManager.unbind(connector);
        }
    }

    @Override
    public void onReady() {
        // Registering the notifier here, after connection, is what routes ranging results to
        // didRangeBeaconsInRegion.
        beaconManager.addRangeNotifier(this);
        rangeAllRegions();
    }

    @Override
    public boolean handleAction(Context context, Action action) {
        // Without BLE support, no permission is requested and false is returned. Otherwise true is
        // returned, whatever the permission or parse outcome.
        if (BeaconUtils.supportsBluetoothLe(context)) {
            Dexter.withContext(context)
                    .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    .withListener(new PermissionListenerBase(context, Manifest.permission.ACCESS_FINE_LOCATION) {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            ProximityRequest request;

                            try {
                                request = ProximityRequest.parse(action.getParameter());
                            } catch (ComponentStateException e) {
                                Log.e(TAG, "Could not parse request from parameter: " + action.getParameter());
                                return;
                            }

                            switch (request.getAction()) {
                                case LISTEN:
                                    // Adds the iBeacon layout only when the request's type is
                                    // iBeacon, and before ranging starts.
                                    BeaconUtils.addIBeaconLayout(beaconManager, request);
                                    activeRequests.put(request.getRequestId(), request);
                                    refreshScanning();
                                    break;
                                case STOP:
                                    stopRequest(request.getRequestId());
                                    break;
                                default:
                                    Log.w(TAG, "Unsupported method " + request.getAction() + " for request " + request);
                            }
                        }
                    })
                    .check();

            return true;
        }

        return false;
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        // Iterate over a copy, requests that reach their limit are removed from the map
        for (final ProximityRequest request : new ArrayList<>(activeRequests.values())) {
            if (region.equals(request.getRegion())) {
                String value = null;
                try {
                    value = buildEventValue(beacons, request);
                } catch (JSONException e) {
                    Log.e(TAG, "Could not produce event value from beacons." + e);
                }

                if (value != null) {
                    // The event is posted on the current activity's UI thread. With no current
                    // activity the value is dropped, though it still counts toward the limit
                    // below.
                    if (getAppContext() instanceof DynappApplication) {
                        Activity app = ((DynappApplication) getAppContext()).getCurrentActivity();
                        if (app != null) {
                            final String eventValue = value;
                            app.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Published under event:proximity/<request id>/value in
                                    // application scope.
                                    EventBus2.Companion.post(getAppContext(),
                                            new Event(
                                                    Scope.APPLICATION,
                                                    "event:proximity/" + request.getRequestId() + "/value",
                                                    eventValue,
                                                    true));
                                }
                            });
                        }
                    } else {
                        // Any other application context is treated as a setup error and stops
                        // processing with an exception.
                        throw new RuntimeException(TAG + " needs a " + DynappApplication.class.getSimpleName() +
                                " to be able to publish event value.");
                    }

                    if (request.hasReachedLimit()) {
                        // For example, with limit 3 the third published value removes the request,
                        // which may stop its region and unbind the service.
                        stopRanging(request);
                    }
                }
            }
        }
    }

    public static class ProximityComponentFactory implements ComponentFactory<ActionComponent> {
        @Override
        public ActionComponent create(Context context) {
            return new ProximityComponent(context);
        }

        @Override
        public String name() {
            return "proximity";
        }
    }
}
