// Stand-in for Google Maps' Marker: its options, and whether its info window is open.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final List<Marker> mapMarkers;
    private boolean infoWindowShown;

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
        infoWindowShown = false;
        mapMarkers.remove(this);
    }

    /** Opens this marker's info window and closes the one open on any other marker of the map. */
    public void showInfoWindow() {
        if (!mapMarkers.contains(this)) {
            return;
        }
        for (Marker other : mapMarkers) {
            other.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
