// Stand-in for Google Maps' GoogleMap: draws nothing, keeps the camera, markers and listeners.
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Camera changes take effect at once; the move and idle listeners are then called on the main
 * thread, as after a real camera change. The perform* methods stand for the user's touches and
 * the device's location fixes, which this stand-in has no other way to receive.
 */
public final class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private boolean myLocationEnabled;

    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraMoveCanceledListener onCameraMoveCanceledListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMapClickListener onMapClickListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;

    GoogleMap() {
    }

    /** Calls the callback with this map on the main thread. */
    void deliverTo(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(GoogleMap.this);
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    /** The markers on the map, oldest first; removed markers are not in it. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition);
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition);
        reportCameraChange();
    }

    /** Like moveCamera: the camera is at the end of the animation at once. */
    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition);
        reportCameraChange();
    }

    private void reportCameraChange() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraMoveListener != null) {
                    onCameraMoveListener.onCameraMove();
                }
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Kept but never called: camera changes here are never interrupted. */
    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        onCameraMoveCanceledListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    /** A tap on the map at point. */
    public void performMapClick(LatLng point) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    /** A tap on the info window of marker. */
    public void performInfoWindowClick(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** A new location fix, reported only while my location is enabled. */
    public void performMyLocationChange(Location location) {
        if (!myLocationEnabled) {
            return;
        }
        if (onMyLocationChangeListener != null) {
            onMyLocationChangeListener.onMyLocationChange(location);
        }
    }
}
