// Stand-in for com.google.android.gms.maps.model.MarkerOptions (play-services-maps; see maps/GoogleMap):
// the setters the app calls and the real getters the stand-in map draws from.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    /**
     * Default to 0, 0 here; real MarkerOptions defaults to 0.5, 1 (bottom centre).
     */
    private float anchorU, anchorV;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }
}
