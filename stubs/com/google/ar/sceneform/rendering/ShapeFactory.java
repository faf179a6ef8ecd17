// Stand-in for com.google.ar.sceneform.rendering.ShapeFactory of Google Sceneform
// (com.google.ar.sceneform, not served): builds simple shapes. Without a renderer no mesh is
// built; the renderable only carries its material.
package com.google.ar.sceneform.rendering;

import com.google.ar.sceneform.math.Vector3;

public final class ShapeFactory {

    private ShapeFactory() {
    }

    public static ModelRenderable makeSphere(float radius, Vector3 center, Material material) {
        return new ModelRenderable(material);
    }

    public static ModelRenderable makeCylinder(float radius, float height, Vector3 center, Material material) {
        return new ModelRenderable(material);
    }
}
