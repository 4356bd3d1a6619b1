// Stand-in for com.google.android.gms.maps.CameraUpdate (play-services-maps; see GoogleMap): a camera
// move to a point, or to fit bounds with padding, worked out against the map's size when applied.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, LatLngBounds bounds, int padding) {
        this.target = target;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition current, int width, int height, float density) {
        if (bounds == null) {
            return new CameraPosition(target, current.zoom);
        }
        double size0 = Projection.worldSize(0, density);
        double west = Projection.x(bounds.southwest.longitude, size0), east = Projection.x(bounds.northeast.longitude, size0);
        double north = Projection.y(bounds.northeast.latitude, size0), south = Projection.y(bounds.southwest.latitude, size0);
        // A zero-size map still gets a camera here, unlike the library, which throws when the map
        // has not been laid out.
        double scale = Math.min(Math.max(1, width - 2 * padding) / Math.max(east - west, 1e-9),
                Math.max(1, height - 2 * padding) / Math.max(south - north, 1e-9));
        float zoom = (float) Math.max(2, Math.min(21, Math.log(scale) / Math.log(2)));
        double cx = (west + east) / 2 / size0, cy = (north + south) / 2 / size0;
        double lat = 90 - 360 * Math.atan(Math.exp((cy - 0.5) * 2 * Math.PI)) / Math.PI;
        return new CameraPosition(new LatLng(lat, cx * 360 - 180), zoom);
    }
}
