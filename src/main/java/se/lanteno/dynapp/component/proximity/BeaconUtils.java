package se.lanteno.dynapp.component.proximity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;

/**
 * Static helpers for beacon setup. Not meant to be instantiated.
 */
public final class BeaconUtils {

    /**
     * This method adds support for iBeacon data frames by adding it's layout pattern. It does
     * nothing if
     * the request is for other bluetooth beacon formats than iBeacon.
     *
     * @param beaconManager BeaconManager where the iBeacon layout should be added
     */
    public static void addIBeaconLayout(BeaconManager beaconManager, ProximityRequest request) {
        // Compares against the request's type value, not a region id. Each matching call adds
        // another parser to the manager's list.
        if ("iBeacon".equals(request.getRegionId())) {
            BeaconParser beaconParser = new BeaconParser();
            beaconParser.setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
            beaconManager.getBeaconParsers().add(beaconParser);
        }
    }

    /**
     * Bluetooth LE needs API 18 (JELLY_BEAN_MR2) or later. Earlier versions always return false.
     */
    public static boolean supportsBluetoothLe(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }

        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

}
