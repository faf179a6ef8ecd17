// Stand-in for com.google.ar.core.Config of Google ARCore (com.google.ar:core, not served): the
// configuration of an AR session.
package com.google.ar.core;

public class Config {

    public enum LightEstimationMode {
        DISABLED,
        AMBIENT_INTENSITY
    }

    private LightEstimationMode lightEstimationMode = LightEstimationMode.AMBIENT_INTENSITY;

    public Config(Session session) {
    }

    public Config setLightEstimationMode(LightEstimationMode mode) {
        this.lightEstimationMode = mode;
        return this;
    }
}
