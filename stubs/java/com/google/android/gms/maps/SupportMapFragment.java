// Stand-in for Google Maps' SupportMapFragment: a support Fragment whose view is a MapView stand-in.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(inflater.getContext(), map);
    }

    /** onMapReady is called on the main thread. */
    public void getMapAsync(OnMapReadyCallback callback) {
        map.deliverTo(callback);
    }
}
