/*
 * Wraps a Google Map so a custom info window view can react to touches, since the map draws info
 * windows as static images. While the marker's info window is open, each touch is shifted into the
 * view's own coordinates and offered to that view first. Both setProjection and setMarkerView must
 * have been called for this to happen.
 */
package com.lorranix.android.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;

public class MapWrapperLayout extends RelativeLayout {

    private GoogleMap projection;
    private int offsetY;
    private com.google.android.gms.maps.model.Marker marker;
    private View markerView;

    public MapWrapperLayout(Context context) {
        super(context);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the map used to locate the marker on screen.
     *
     * @param projection map whose projection places the marker view.
     * @param offsetY    vertical offset added to forwarded touch events
     */
    public void setProjection(GoogleMap projection, int offsetY) {
        this.projection = projection;
        this.offsetY = offsetY;
    }

    public void setMarkerView(com.google.android.gms.maps.model.Marker marker, View markerView) {
        this.marker = marker;
        this.markerView = markerView;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean touched = false;
        // Without a marker, an open info window, a map and a view, touches go straight to normal
        // dispatch.
        if (marker != null && marker.isInfoWindowShown() && projection != null && markerView != null) {
            Point p = projection.getProjection().toScreenLocation(marker.getPosition());
            MotionEvent copy = MotionEvent.obtain(ev);
            // Shifts the touch so the marker's screen point lands at the bottom center of the
            // view, then adds offsetY. Example: marker at (500, 800), view 200 by 100, offsetY 20;
            // a touch at (450, 720) reaches the view at (50, 40).
            copy.offsetLocation(-p.x + markerView.getWidth() / 2, -p.y + markerView.getHeight() + offsetY);
            touched = markerView.dispatchTouchEvent(copy);
        }
        // When the info window view consumes the touch, the map and other children never receive
        // it.
        return touched || super.dispatchTouchEvent(ev);
    }
}
