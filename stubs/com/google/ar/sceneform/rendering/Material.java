// Stand-in for com.google.ar.sceneform.rendering.Material of Google Sceneform
// (com.google.ar.sceneform, not served): how a renderable is drawn. There is no renderer here,
// so a material only holds its colour.
package com.google.ar.sceneform.rendering;

public class Material {
    private final Color color;

    Material(Color color) {
        this.color = color;
    }
}
