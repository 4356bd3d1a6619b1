// Stand-in for com.google.android.gms.maps.StreetViewPanoramaFragment (play-services-maps; see
// StreetViewPanorama): a platform Fragment, as the real one, whose view is the stand-in panorama;
// getStreetViewPanoramaAsync calls back at once (or as soon as the fragment has a context).
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class StreetViewPanoramaFragment extends Fragment {
    private StreetViewPanorama panorama;
    private final List<OnStreetViewPanoramaReadyCallback> pending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (panorama == null) panorama = new StreetViewPanorama(inflater.getContext());
        if (panorama.view.getParent() instanceof ViewGroup) ((ViewGroup) panorama.view.getParent()).removeView(panorama.view);
        for (OnStreetViewPanoramaReadyCallback callback : pending) callback.onStreetViewPanoramaReady(panorama);
        pending.clear();
        return panorama.view;
    }

    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        if (panorama == null && getActivity() != null) panorama = new StreetViewPanorama(getActivity());
        if (panorama != null) callback.onStreetViewPanoramaReady(panorama); else pending.add(callback);
    }
}
