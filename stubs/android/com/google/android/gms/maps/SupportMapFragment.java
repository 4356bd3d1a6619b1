// Stand-in for com.google.android.gms.maps.SupportMapFragment (play-services-maps; see GoogleMap): a
// real androidx Fragment whose view is the stand-in map; getMapAsync calls back at once (or as soon
// as the fragment has a context).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) map = new GoogleMap(inflater.getContext());
        if (map.view.getParent() instanceof ViewGroup) ((ViewGroup) map.view.getParent()).removeView(map.view);
        for (OnMapReadyCallback callback : pending) callback.onMapReady(map);
        pending.clear();
        return map.view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null && getContext() != null) map = new GoogleMap(getContext());
        if (map != null) callback.onMapReady(map); else pending.add(callback);
    }
}
