// Stand-in for Google Maps' MapView: an empty FrameLayout that hands out a GoogleMap stand-in.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();
    private boolean created;

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new GoogleMap();
    }

    MapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        created = true;
    }

    /** The map exists from here on; callbacks asked for before are answered now. */
    public void onCreate(Bundle savedInstanceState) {
        created = true;
        for (OnMapReadyCallback callback : pending) {
            map.deliverTo(callback);
        }
        pending.clear();
    }

    public void onResume() {
    }

    /** onMapReady is called on the main thread, once onCreate has been called. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (created) {
            map.deliverTo(callback);
        } else {
            pending.add(callback);
        }
    }
}
