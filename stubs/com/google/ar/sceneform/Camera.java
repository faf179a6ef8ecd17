// Stand-in for com.google.ar.sceneform.Camera of Google Sceneform (com.google.ar.sceneform, not
// served): the scene's camera. There is no renderer or view projection here, so every world
// point projects to the screen origin.
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Vector3;

public class Camera extends Node {

    Camera() {
    }

    public Vector3 worldToScreenPoint(Vector3 point) {
        return new Vector3();
    }
}
