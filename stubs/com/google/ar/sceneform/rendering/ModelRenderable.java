// Stand-in for com.google.ar.sceneform.rendering.ModelRenderable of Google Sceneform
// (com.google.ar.sceneform, not served): a renderable built from a shape or model. There is no
// renderer here, so it holds no geometry.
package com.google.ar.sceneform.rendering;

public class ModelRenderable extends Renderable {

    ModelRenderable(Material material) {
        super(material);
    }
}
