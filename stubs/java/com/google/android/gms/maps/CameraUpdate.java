// Stand-in for Google Maps' CameraUpdate: a new camera target, with a new zoom or none.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        float newZoom = zoom != null ? zoom : current.zoom;
        return CameraPosition.fromLatLngZoom(target, newZoom);
    }
}
