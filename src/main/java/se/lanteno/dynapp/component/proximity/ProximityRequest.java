/*
 * Parses a proximity request URI. It yields the action from the last path segment, a beacon type,
 * a maximum distance, an event limit, and an optional beacon Region built from the uuid, major and
 * minor query parameters. Besides these fixed settings, it carries mutable state owned by
 * ProximityComponent: whether ranging has started and how many values have been published.
 */
package se.lanteno.dynapp.component.proximity;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Set;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

import se.lanteno.dynapp.component.ComponentStateException;
import se.lanteno.dynapp.component.UriComponent;

public class ProximityRequest extends UriComponent {

    private final ProximityAction action;
    private final String regionId;
    private final Region region;

    /**
     * Compared with Beacon.getDistance; 10.0 when the distance parameter is absent.
     */
    private double distance;
    /**
     * 0, the default, means no limit.
     */
    private int limit;
    private boolean running;
    private int hitCount = 0;

    private ProximityRequest(Uri request) {
        super(request);

        action = ProximityAction.fromString(request.getLastPathSegment());
        regionId = parseType(request);
        distance = getDouble("distance", 10.0);
        limit = getInt("limit", 0);
        // A missing major or minor stays null and is left as a wildcard in the region.
        region = buildRegion(
                toUuid(request.getQueryParameter("uuid")),
                toIdentifier(getOptionalInteger("major")),
                toIdentifier(getOptionalInteger("minor")));
    }

    /**
     * A missing major or minor adds the text "null". For example, a uuid U alone gives
     * "se.lanteno.beaconregion-Unullnull". Each uuid/major/minor combination therefore gets its own
     * id.
     */
    private String buildRegionId(Identifier uuid, Identifier major, Identifier minor) {
        return "se.lanteno.beaconregion-" + uuid.toString()
                + (major != null ? major.toString() : null)
                + (minor != null ? minor.toString() : null);
    }

    private Region buildRegion(Identifier uuid, Identifier major, Identifier minor) {
        if (uuid == null) {
            // Without a uuid no region is built, and ProximityComponent then logs the request
            // instead of ranging it.
            return null;
        }

        String regionId = buildRegionId(uuid, major, minor);

        return new Region(regionId, uuid, major, minor);
    }

    private Identifier toIdentifier(Integer integer) {
        return integer != null ?
                Identifier.fromInt(integer)
                : null;
    }

    private Identifier toUuid(String uuidString) {
        return uuidString != null ?
                Identifier.parse(uuidString)
                : null;
    }

    public static ProximityRequest parse(String request) throws ComponentStateException {
        if (TextUtils.isEmpty(request)) {
            throw new ComponentStateException("Request is empty");
        } else {
            try {
                return new ProximityRequest(Uri.parse(request));
            } catch (IllegalArgumentException e) {
                throw new ComponentStateException("Invalid request: " + e.getMessage());
            }
        }
    }

    private String parseType(Uri request) {
        // The beacon format comes from the optional "type" query parameter, iBeacon by default
        Set<String> paramKeys = request.getQueryParameterNames();
        String type = null;
        for (String key : paramKeys) {
            if ("type".equals(key)) {
                type = request.getQueryParameter(key);
                break;
            }
        }

        return type != null ? type : "iBeacon";
    }

    public double getDistance() {
        return distance;
    }

    public ProximityAction getAction() {
        return action;
    }

    public Region getRegion() {
        return region;
    }

    public String getRegionId() {
        return regionId;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public String toString() {
        // The raw request URI is what log messages show for this request.
        return uri.toString();
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Will return true if event has reached limit after counting number of events.
     *
     * @return true if limit is in use and has been reached
     */
    public boolean hasReachedLimit() {
        // The count advances only while limit > 0, and then every call advances it, so it must be
        // called once per published value. With limit 2, the first call makes hitCount 1 and
        // returns false; the second makes it 2 and returns true.
        return limit > 0 && ++hitCount >= limit;
    }
}
