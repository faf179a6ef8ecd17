/*
 * Converts one ranged beacon into a JSON object holding its three identifiers as strings, its
 * estimated distance, a proximity label and its RSSI.
 */
package se.lanteno.dynapp.component.proximity;

import org.altbeacon.beacon.Beacon;
import org.json.JSONException;
import org.json.JSONObject;

public final class BeaconJsonMapper {
    private final Beacon beacon;

    private BeaconJsonMapper(Beacon beacon) {
        this.beacon = beacon;
    }

    private String proximityLabel() {
        // Below 0.5 is immediate and below 3 is near. For example, 0.4 gives immediate, 2.9 gives
        // near and exactly 3.0 gives far.
        return beacon.getDistance() < 0.5 ? "immediate" : (beacon.getDistance() < 3 ? "near" : "far");
    }

    public static BeaconJsonMapper forBeacon(Beacon beacon) {
        return new BeaconJsonMapper(beacon);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject beaconJson = new JSONObject();
        beaconJson.put("uuid", beacon.getId1().toString());
        beaconJson.put("major", beacon.getId2().toString());
        beaconJson.put("minor", beacon.getId3().toString());
        beaconJson.put("distance", beacon.getDistance());
        beaconJson.put("proximity", proximityLabel());
        beaconJson.put("rssi", beacon.getRssi());

        return beaconJson;
    }
}
