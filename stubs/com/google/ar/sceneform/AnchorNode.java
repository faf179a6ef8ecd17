// Stand-in for com.google.ar.sceneform.AnchorNode of Google Sceneform (com.google.ar.sceneform,
// not served): a node placed at an ARCore anchor; its world position is the anchor's.
package com.google.ar.sceneform;

import com.google.ar.core.Anchor;
import com.google.ar.core.Pose;
import com.google.ar.sceneform.math.Vector3;

public class AnchorNode extends Node {
    private Anchor anchor;

    public AnchorNode(Anchor anchor) {
        this.anchor = anchor;
    }

    public Anchor getAnchor() {
        return anchor;
    }

    public void setAnchor(Anchor anchor) {
        this.anchor = anchor;
    }

    @Override
    public Vector3 getWorldPosition() {
        if (anchor == null) {
            return super.getWorldPosition();
        }
        Pose pose = anchor.getPose();
        return new Vector3(pose.tx(), pose.ty(), pose.tz());
    }
}
