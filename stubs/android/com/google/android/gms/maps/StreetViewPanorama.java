// Stand-in for com.google.android.gms.maps.StreetViewPanorama (play-services-maps): the served
// library needs Google Play services to show imagery. This one keeps the position, draws a plain
// placeholder view for it, and reports each new position to the change listener (posted, as the
// real panorama does once it has loaded), as a location with its links.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLink;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewPanorama {
    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    final View view;
    private LatLng position;
    private OnStreetViewPanoramaChangeListener changeListener;

    StreetViewPanorama(Context context) {
        view = new View(context) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(Color.rgb(150, 190, 230));
                paint.setColor(Color.rgb(120, 120, 110));
                canvas.drawRect(0, getHeight() / 2f, getWidth(), getHeight(), paint);
                if (position != null) {
                    paint.setColor(Color.BLACK);
                    paint.setTextSize(14 * getResources().getDisplayMetrics().density);
                    canvas.drawText(position.latitude + ", " + position.longitude, 16, getHeight() / 2f - 16, paint);
                }
            }
        };
    }

    public void setPosition(LatLng position) {
        this.position = position;
        view.invalidate();
        // The location is never null and never has links; the real panorama passes null when no
        // imagery is found near the position.
        final StreetViewPanoramaLocation location = new StreetViewPanoramaLocation(new StreetViewPanoramaLink[0]);
        view.post(new Runnable() {
            @Override
            public void run() {
                if (changeListener != null) changeListener.onStreetViewPanoramaChange(location);
            }
        });
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        changeListener = listener;
    }
}
