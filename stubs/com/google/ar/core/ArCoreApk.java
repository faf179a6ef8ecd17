// Stand-in for com.google.ar.core.ArCoreApk of Google ARCore (com.google.ar:core, not served):
// the availability check of the ARCore services. With no ARCore on this machine every device is
// reported as not capable.
package com.google.ar.core;

import android.content.Context;

public class ArCoreApk {

    public enum Availability {
        UNKNOWN_ERROR,
        UNKNOWN_CHECKING,
        UNKNOWN_TIMED_OUT,
        UNSUPPORTED_DEVICE_NOT_CAPABLE,
        SUPPORTED_NOT_INSTALLED,
        SUPPORTED_APK_TOO_OLD,
        SUPPORTED_INSTALLED;

        public boolean isSupported() {
            return this == SUPPORTED_NOT_INSTALLED || this == SUPPORTED_APK_TOO_OLD
                    || this == SUPPORTED_INSTALLED;
        }

        public boolean isUnsupported() {
            return this == UNSUPPORTED_DEVICE_NOT_CAPABLE;
        }
    }

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    public Availability checkAvailability(Context context) {
        return Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
    }
}
