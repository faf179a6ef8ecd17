// Stand-in for com.google.ar.sceneform.ux.ArFragment of Google Sceneform
// (com.google.ar.sceneform:ux, not served): a fragment holding an ArSceneView in a FrameLayout,
// with the plane discovery hint. ARCore's runtime is native, so no session is started here.
package com.google.ar.sceneform.ux;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.ar.core.Config;
import com.google.ar.core.Session;
import com.google.ar.sceneform.ArSceneView;

public class ArFragment extends Fragment {
    private ArSceneView arSceneView;
    private PlaneDiscoveryController planeDiscoveryController;

    protected Config getSessionConfiguration(Session session) {
        return new Config(session);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frameLayout = new FrameLayout(inflater.getContext());
        arSceneView = new ArSceneView(inflater.getContext());
        frameLayout.addView(arSceneView);
        View instructionView = new View(inflater.getContext());
        frameLayout.addView(instructionView);
        planeDiscoveryController = new PlaneDiscoveryController(instructionView);
        return frameLayout;
    }

    public ArSceneView getArSceneView() {
        return arSceneView;
    }

    public PlaneDiscoveryController getPlaneDiscoveryController() {
        return planeDiscoveryController;
    }
}
