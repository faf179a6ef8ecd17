// Stand-in for com.google.ar.sceneform.rendering.MaterialFactory of Google Sceneform
// (com.google.ar.sceneform, not served): builds materials. Without a renderer nothing is
// loaded, so the material is ready at once.
package com.google.ar.sceneform.rendering;

import android.content.Context;

import java.util.concurrent.CompletableFuture;

public final class MaterialFactory {

    private MaterialFactory() {
    }

    public static CompletableFuture<Material> makeOpaqueWithColor(Context context, Color color) {
        return CompletableFuture.completedFuture(new Material(color));
    }
}
