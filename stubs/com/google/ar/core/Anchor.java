// Stand-in for com.google.ar.core.Anchor of Google ARCore (com.google.ar:core, not served): a fixed
// pose in the world. Without tracking the pose never changes.
package com.google.ar.core;

public class Anchor {
    private final Pose pose;

    Anchor(Pose pose) {
        this.pose = pose;
    }

    public Pose getPose() {
        return pose;
    }

    /** Stops tracking this anchor; the stand-in tracks nothing, so there is nothing to stop. */
    public void detach() {
    }
}
