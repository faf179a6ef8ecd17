// Stand-in for com.google.android.gms.maps.SupportMapFragment (play-services-maps 17), which needs
// Google Play services and never hands out a map under Robolectric. This one shows a plain empty view
// and hands the app a stand-in GoogleMap once that view has been laid out.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private static final String OPTIONS_KEY = "MapOptions";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private GoogleMap map;
    private boolean waitingForLayout;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        Bundle args = new Bundle();
        args.putParcelable(OPTIONS_KEY, options);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * As with the real fragment the callback always comes later on the main thread, here once the
     * map view exists and has been laid out.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        pendingCallbacks.add(callback);
        dispatchWhenReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout mapView = new FrameLayout(inflater.getContext());
        GoogleMapOptions options = getArguments() != null
                ? (GoogleMapOptions) getArguments().getParcelable(OPTIONS_KEY) : null;
        map = new GoogleMap(mapView, options != null ? options.getCamera() : null);
        return mapView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dispatchWhenReady();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
        waitingForLayout = false;
    }

    private void dispatchWhenReady() {
        final View view = getView();
        if (map == null || view == null || pendingCallbacks.isEmpty() || waitingForLayout) {
            return;
        }
        if (!view.isLaidOut()) {
            waitingForLayout = true;
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    waitingForLayout = false;
                    // isLaidOut turns true only after these listeners have run.
                    dispatch();
                }
            });
            return;
        }
        dispatch();
    }

    private void dispatch() {
        if (map == null || pendingCallbacks.isEmpty()) {
            return;
        }
        final GoogleMap readyMap = map;
        final List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(readyMap);
                }
            }
        });
    }
}
