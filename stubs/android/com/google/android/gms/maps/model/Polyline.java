// Stand-in for com.google.android.gms.maps.model.Polyline (play-services-maps; see maps/GoogleMap): what
// addPolyline returns; the app calls none of its members (the map keeps and draws the options).
package com.google.android.gms.maps.model;

public final class Polyline {
}
