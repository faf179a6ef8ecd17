// Stand-in for com.google.ar.core.Frame of Google ARCore (com.google.ar:core, not served): one
// camera frame with its tracking state. Nothing is tracked without a device, so a hit test
// finds nothing.
package com.google.ar.core;

import java.util.Collections;
import java.util.List;

public class Frame {

    Frame() {
    }

    public List<HitResult> hitTest(float xPx, float yPx) {
        return Collections.emptyList();
    }
}
