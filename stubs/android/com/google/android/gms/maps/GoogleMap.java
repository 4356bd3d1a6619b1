// Stand-in for com.google.android.gms.maps.GoogleMap (play-services-maps). The served library cannot
// draw or call back without Google Play services on a device, so this plain map keeps the markers,
// shapes and camera, draws them on an ordinary View (Web Mercator over the view size, 256 dp world
// at zoom 0), posts camera changes to the camera listener as the real map does, and answers taps:
// a tap on the shown info window calls the info-window listener, a tap on a marker the marker
// listener (by default it shows the marker's info window and centres the camera), a drag pans.
// Only the members the app calls, plus the few that Marker uses (marked below).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    final View view;
    private final Map<Marker, MarkerOptions> markers = new LinkedHashMap<>();
    private final List<PolygonOptions> polygons = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private boolean cameraChangePosted;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindow;
    private final RectF infoWindowRect = new RectF();

    GoogleMap(Context context) {
        view = new MapSurface(context);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options.getPosition());
        markers.put(marker, options);
        view.invalidate();
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        polygons.add(options);
        view.invalidate();
        return new Polygon();
    }

    public Polyline addPolyline(PolylineOptions options) {
        polylines.add(options);
        view.invalidate();
        return new Polyline();
    }

    public void clear() {
        markers.clear();
        polygons.clear();
        polylines.clear();
        infoWindowMarker = null;
        infoWindow = null;
        view.invalidate();
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), density());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, width(), height(), density());
        view.invalidate();
        postCameraChange();
    }

    public void animateCamera(CameraUpdate update) {
        // Moves at once and reports the change like moveCamera, while the real animateCamera
        // animates over time and reaches the target later.
        moveCamera(update);
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stores the flag, so no location dot is drawn and no permission is checked, whereas
        // the real method throws SecurityException without a location permission.
        myLocationEnabled = enabled;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Stand-in internal, for Marker.showInfoWindow: asks the adapter for the window, as the real map does. */
    public void showInfoWindow(Marker marker) {
        // With no adapter, or one whose two methods both return null, this stub shows no window
        // and isInfoWindowShown stays false, while the real map then uses its default window with
        // the marker's title and snippet.
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null && infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        infoWindowMarker = window != null ? marker : null;
        infoWindow = window;
        if (window != null) {
            window.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        }
        view.invalidate();
    }

    /** Stand-in internal, for Marker.hideInfoWindow. */
    public void hideInfoWindow(Marker marker) {
        if (marker == infoWindowMarker) {
            infoWindowMarker = null;
            infoWindow = null;
            view.invalidate();
        }
    }

    /** Stand-in internal, for Marker.isInfoWindowShown. */
    public boolean isInfoWindowShown(Marker marker) {
        return marker == infoWindowMarker && markers.containsKey(marker);
    }

    private void postCameraChange() {
        if (!cameraChangePosted) {
            cameraChangePosted = true;
            view.post(new Runnable() {
                @Override
                public void run() {
                    cameraChangePosted = false;
                    if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
                }
            });
        }
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private int width() {
        // Before layout this stub falls back to the screen size, while the real map throws
        // IllegalStateException when a newLatLngBounds update with padding is applied to a map of
        // size 0.
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }

    /** The icon's screen rectangle, its anchor on the marker's position. */
    private RectF iconRect(Projection projection, MarkerOptions options, Bitmap icon) {
        Point p = projection.toScreenLocation(options.getPosition());
        float w = icon != null ? icon.getWidth() : 24 * density();
        float h = icon != null ? icon.getHeight() : 36 * density();
        float left = p.x - options.getAnchorU() * w, top = p.y - options.getAnchorV() * h;
        return new RectF(left, top, left + w, top + h);
    }

    private Bitmap icon(MarkerOptions options) {
        return options.getIcon() != null ? options.getIcon().toBitmap(view.getResources()) : null;
    }

    private class MapSurface extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int touchSlop;
        private float downX, downY, lastX, lastY;
        private boolean dragging;

        MapSurface(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            postCameraChange();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A flat colour per map type stands in for the map here, where the real map draws
            // tiles.
            canvas.drawColor(mapType == MAP_TYPE_HYBRID ? Color.rgb(60, 80, 60)
                    : mapType == MAP_TYPE_TERRAIN ? Color.rgb(222, 230, 200) : Color.rgb(236, 232, 224));
            Projection projection = getProjection();
            for (PolygonOptions polygon : polygons) {
                Path path = path(projection, polygon.getPoints());
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(polygon.getFillColor());
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(polygon.getStrokeColor());
                paint.setStrokeWidth(polygon.getStrokeWidth());
                canvas.drawPath(path, paint);
            }
            for (PolylineOptions polyline : polylines) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(polyline.getColor());
                paint.setStrokeWidth(polyline.getWidth());
                canvas.drawPath(path(projection, polyline.getPoints()), paint);
            }
            paint.setStyle(Paint.Style.FILL);
            for (MarkerOptions options : markers.values()) {
                Bitmap icon = icon(options);
                RectF rect = iconRect(projection, options, icon);
                if (icon != null) {
                    canvas.drawBitmap(icon, rect.left, rect.top, paint);
                } else {
                    paint.setColor(Color.RED);
                    canvas.drawCircle(rect.centerX(), rect.top + rect.width() / 2, rect.width() / 2, paint);
                }
            }
            if (infoWindow != null && markers.containsKey(infoWindowMarker)) {
                RectF anchor = iconRect(projection, markers.get(infoWindowMarker), icon(markers.get(infoWindowMarker)));
                float left = anchor.centerX() - infoWindow.getWidth() / 2f, top = anchor.top - infoWindow.getHeight();
                infoWindowRect.set(left, top, left + infoWindow.getWidth(), anchor.top);
                canvas.save();
                canvas.translate(left, top);
                // The window view is drawn live on each frame here, so later changes to it can
                // show, while the real map renders it once as an image and needs showInfoWindow
                // again to pick up changes.
                infoWindow.draw(canvas);
                canvas.restore();
            }
        }

        private Path path(Projection projection, List<LatLng> points) {
            Path path = new Path();
            for (LatLng point : points) {
                Point p = projection.toScreenLocation(point);
                if (path.isEmpty()) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
            }
            return path;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = event.getX();
                    downY = lastY = event.getY();
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // uiSettings is never consulted, so a drag always pans and pinch or double-tap
                    // zoom do nothing, while the real map honours the UiSettings gesture flags and
                    // zooms on those gestures.
                    dragging |= Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop;
                    if (dragging) {
                        Point centre = new Point((int) (getWidth() / 2 - (event.getX() - lastX)),
                                (int) (getHeight() / 2 - (event.getY() - lastY)));
                        moveCamera(CameraUpdateFactory.newLatLng(getProjection().fromScreenLocation(centre)));
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!dragging) tap(event.getX(), event.getY());
                    return true;
                default:
                    return true;
            }
        }

        private void tap(float x, float y) {
            if (infoWindowMarker != null && infoWindowRect.contains(x, y)) {
                if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
                return;
            }
            Projection projection = getProjection();
            List<Marker> list = new ArrayList<>(markers.keySet());
            for (int i = list.size() - 1; i >= 0; i--) {
                Marker marker = list.get(i);
                MarkerOptions options = markers.get(marker);
                if (iconRect(projection, options, icon(options)).contains(x, y)) {
                    if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                        marker.showInfoWindow();
                        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    }
                    return;
                }
            }
            if (infoWindowMarker != null) hideInfoWindow(infoWindowMarker);
        }
    }
}
