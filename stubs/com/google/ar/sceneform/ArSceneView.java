// Stand-in for com.google.ar.sceneform.ArSceneView of Google Sceneform (com.google.ar.sceneform,
// not served): the view that shows the camera stream and the scene. ARCore's runtime is native,
// so no session runs and no frame arrives: getArFrame() stays null.
package com.google.ar.sceneform;

import android.content.Context;
import android.view.SurfaceView;

import com.google.ar.core.Frame;

public class ArSceneView extends SurfaceView {
    private final Scene scene = new Scene();
    private int cameraStreamRenderPriority = 7;

    public ArSceneView(Context context) {
        super(context);
    }

    public Scene getScene() {
        return scene;
    }

    public Frame getArFrame() {
        return null;
    }

    public int getCameraStreamRenderPriority() {
        return cameraStreamRenderPriority;
    }

    public void setCameraStreamRenderPriority(int priority) {
        this.cameraStreamRenderPriority = priority;
    }
}
