// Stand-in for com.google.android.gms.maps.Projection (play-services-maps; see GoogleMap): turns
// lat/lng into view pixels and back, in Web Mercator around the camera target at the camera zoom,
// as the map stood when getProjection() was called.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final double worldSize, originX, originY;

    /**
     * Uses only target and zoom, so bearing and tilt never turn or slant the result, as they do in
     * the real projection.
     */
    Projection(CameraPosition camera, int width, int height, float density) {
        worldSize = worldSize(camera.zoom, density);
        originX = x(camera.target.longitude, worldSize) - width / 2.0;
        originY = y(camera.target.latitude, worldSize) - height / 2.0;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(x(location.longitude, worldSize) - originX),
                (int) Math.round(y(location.latitude, worldSize) - originY));
    }

    public LatLng fromScreenLocation(Point point) {
        double wx = (point.x + originX) / worldSize, wy = (point.y + originY) / worldSize;
        double lat = 90 - 360 * Math.atan(Math.exp((wy - 0.5) * 2 * Math.PI)) / Math.PI;
        return new LatLng(lat, wx * 360 - 180);
    }

    static double worldSize(double zoom, float density) {
        return 256 * density * Math.pow(2, zoom);
    }

    static double x(double longitude, double worldSize) {
        return (longitude + 180) / 360 * worldSize;
    }

    static double y(double latitude, double worldSize) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
