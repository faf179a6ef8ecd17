// Stand-in for com.google.ar.sceneform.Scene of Google Sceneform (com.google.ar.sceneform, not
// served): the root of the scene graph. Without a renderer no frame is drawn, so the update
// listeners are only kept.
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.List;

public class Scene extends NodeParent {
    private final Camera camera = new Camera();
    private final List<OnUpdateListener> onUpdateListeners = new ArrayList<>();

    Scene() {
    }

    public Camera getCamera() {
        return camera;
    }

    public void addOnUpdateListener(OnUpdateListener onUpdateListener) {
        onUpdateListeners.add(onUpdateListener);
    }

    public interface OnUpdateListener {
        void onUpdate(FrameTime frameTime);
    }
}
