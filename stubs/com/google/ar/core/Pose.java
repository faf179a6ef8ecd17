// Stand-in for com.google.ar.core.Pose of Google ARCore (com.google.ar:core, not served): a
// position (and rotation) in world space.
package com.google.ar.core;

public class Pose {
    private final float[] translation;
    private final float[] rotation;

    public Pose(float[] translation, float[] rotation) {
        this.translation = translation.clone();
        this.rotation = rotation.clone();
    }

    public float tx() {
        return translation[0];
    }

    public float ty() {
        return translation[1];
    }

    public float tz() {
        return translation[2];
    }
}
