// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps; see
// maps/GoogleMap): a marker image, from a bitmap or a drawable resource; toBitmap is the stand-in
// map's way to draw it (the real class is opaque).
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
    private Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    public Bitmap toBitmap(Resources resources) {
        if (bitmap == null && resourceId != 0) bitmap = BitmapFactory.decodeResource(resources, resourceId);
        return bitmap;
    }
}
