// Stand-in for com.google.ar.sceneform.Node of Google Sceneform (com.google.ar.sceneform, not
// served): an object in the scene graph. There is no renderer here: a node keeps its parent, its
// renderable and its world position and rotation as set.
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Renderable;

public class Node extends NodeParent {
    private NodeParent parent;
    private Renderable renderable;
    private Vector3 worldPosition = new Vector3();
    private Quaternion worldRotation = new Quaternion();

    public void setParent(NodeParent parent) {
        if (this.parent != null) {
            this.parent.children.remove(this);
        }
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public void setRenderable(Renderable renderable) {
        this.renderable = renderable;
    }

    public Vector3 getWorldPosition() {
        return worldPosition;
    }

    public void setWorldPosition(Vector3 position) {
        this.worldPosition = position;
    }

    public Quaternion getWorldRotation() {
        return worldRotation;
    }

    public void setWorldRotation(Quaternion rotation) {
        this.worldRotation = rotation;
    }
}
