// Stand-in for com.google.ar.core.Plane of Google ARCore (com.google.ar:core, not served): a
// detected surface. No plane is detected without a device, so none is created here.
package com.google.ar.core;

public class Plane implements Trackable {

    Plane() {
    }

    public boolean isPoseInPolygon(Pose pose) {
        return false;
    }
}
