// Stand-in for com.google.ar.core.HitResult of Google ARCore (com.google.ar:core, not served): where
// a ray from the screen meets a tracked thing.
package com.google.ar.core;

public class HitResult {
    private final Pose hitPose;
    private final Trackable trackable;

    HitResult(Pose hitPose, Trackable trackable) {
        this.hitPose = hitPose;
        this.trackable = trackable;
    }

    public Pose getHitPose() {
        return hitPose;
    }

    public Trackable getTrackable() {
        return trackable;
    }

    public Anchor createAnchor() {
        return new Anchor(hitPose);
    }
}
