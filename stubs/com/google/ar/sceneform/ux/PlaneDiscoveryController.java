// Stand-in for com.google.ar.sceneform.ux.PlaneDiscoveryController of Google Sceneform
// (com.google.ar.sceneform:ux, not served): shows the hint to move the phone until a plane is
// found.
package com.google.ar.sceneform.ux;

import android.view.View;

public class PlaneDiscoveryController {
    private View instructionView;

    PlaneDiscoveryController(View instructionView) {
        this.instructionView = instructionView;
    }

    public void setInstructionView(View view) {
        hide();
        this.instructionView = view;
    }

    public void hide() {
        if (instructionView != null) {
            instructionView.setVisibility(View.GONE);
        }
    }
}
