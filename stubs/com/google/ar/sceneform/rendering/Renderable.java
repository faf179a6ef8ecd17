// Stand-in for com.google.ar.sceneform.rendering.Renderable of Google Sceneform
// (com.google.ar.sceneform, not served): something a node can show.
package com.google.ar.sceneform.rendering;

public abstract class Renderable {
    public static final int RENDER_PRIORITY_FIRST = 0;

    private final Material material;

    Renderable(Material material) {
        this.material = material;
    }
}
