/*
 * Serves the push token from FcmRegistration under env_vendor_pushid, fetched on each call.
 */
package se.lanteno.dynapp.environment;

import android.content.Context;

import java.util.Set;

import se.lanteno.dynapp.fcm.FcmRegistration;
import se.lanteno.dynapp.util.CollectionUtils;

public class VendorPushIdProvider implements EnvironmentValueSource {

    private final Set<String> keys = CollectionUtils.setOf(new String[]{"env_vendor_pushid"});
    private final Context appContext;

    public VendorPushIdProvider(Context context) {
        // Only the application context is kept, so a passed activity is not held.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public Set<String> getKeys() {
        return keys;
    }

    @Override
    public String getValue(String key) {
        // Any key gets the token.
        return FcmRegistration.getToken(appContext);
    }
}
