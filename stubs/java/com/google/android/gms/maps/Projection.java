// Stand-in for Google Maps' Projection: the visible region is a box centred on the camera target.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    /**
     * The box spans 360 / 2^zoom degrees of longitude and half that of latitude, both centred on
     * the target, so its centre is the camera target.
     */
    public VisibleRegion getVisibleRegion() {
        LatLng target = camera.target;
        double halfLng = Math.min(179.0, 180.0 / Math.pow(2, camera.zoom));
        double halfLat = Math.min(halfLng / 2, 90.0 - Math.abs(target.latitude));
        LatLng southwest = new LatLng(target.latitude - halfLat, target.longitude - halfLng);
        LatLng northeast = new LatLng(target.latitude + halfLat, target.longitude + halfLng);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
