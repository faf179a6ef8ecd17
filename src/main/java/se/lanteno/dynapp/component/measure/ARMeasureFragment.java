/*
 * Adapts Sceneform's ArFragment for measuring. The ARCore session runs without light estimation,
 * and the plane discovery hint with its instructions is suppressed as soon as the view is created.
 */
package se.lanteno.dynapp.component.measure;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ar.core.Config;
import com.google.ar.core.Session;
import com.google.ar.sceneform.ux.ArFragment;

import java.util.HashMap;

/**
 * AR fragment without light estimation and without plane discovery hints.
 */
public final class ARMeasureFragment extends ArFragment {
    private HashMap cache;

    /**
     * Session configuration with light estimation disabled.
     */
    @Override
    protected Config getSessionConfiguration(Session session) {
        Config config = new Config(session);
        config.setLightEstimationMode(Config.LightEstimationMode.DISABLED);
        return config;
    }

    /**
     * Hides the plane discovery instructions.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout arview = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
        getPlaneDiscoveryController().hide();
        // Besides hiding the hint, the instruction view is cleared, so the controller has no
        // instruction view left to display.
        getPlaneDiscoveryController().setInstructionView(null);
        return arview;
    }

    /**
     * Does nothing when the cache map is null.
     */
    public void clearCache() {
        HashMap hashMap = this.cache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cache is emptied after the parent has torn its view down, on every view destruction.
        clearCache();
    }
}
