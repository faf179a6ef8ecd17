// Stand-in for com.google.ar.sceneform.NodeParent of Google Sceneform (com.google.ar.sceneform,
// not served): something that holds child nodes (a scene or a node).
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.List;

public abstract class NodeParent {
    final List<Node> children = new ArrayList<>();

    public final void addChild(Node child) {
        child.setParent(this);
    }
}
