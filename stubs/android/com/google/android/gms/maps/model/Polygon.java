// Stand-in for com.google.android.gms.maps.model.Polygon (play-services-maps; see maps/GoogleMap): what
// addPolygon returns; the app calls none of its members (the map keeps and draws the options).
package com.google.android.gms.maps.model;

public final class Polygon {
}
