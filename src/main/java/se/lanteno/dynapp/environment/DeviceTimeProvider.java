/*
 * Gives the device clock as decimal milliseconds since the Unix epoch under env_device_time, read
 * fresh on each call; any other key yields null.
 */
package se.lanteno.dynapp.environment;

import java.util.Set;

import se.lanteno.dynapp.util.CollectionUtils;

public class DeviceTimeProvider implements EnvironmentValueSource {

    private final Set<String> keys = CollectionUtils.setOf(new String[]{"env_device_time"});

    @Override
    public Set<String> getKeys() {
        return keys;
    }

    @Override
    public String getValue(String key) {
        final long currentTime = System.currentTimeMillis();
        if ("env_device_time".equals(key)) {
            return String.valueOf(currentTime);
        }

        return null;
    }
}
