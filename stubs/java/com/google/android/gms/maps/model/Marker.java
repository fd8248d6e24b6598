// Stand-in for Google Maps' Marker: its options, on the map it was added to.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final List<Marker> mapMarkers;

    /** mapMarkers is the list of the map the marker is on; the map adds the marker to it. */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.mapMarkers = mapMarkers;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        mapMarkers.remove(this);
    }

    /** The stand-in draws no info window. */
    public void showInfoWindow() {
    }
}
