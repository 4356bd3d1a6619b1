// Stand-in for com.google.android.gms.maps.UiSettings (play-services-maps; see GoogleMap): keeps the
// switches the app sets; the stand-in map draws no controls.
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * No getters read these, unlike the real class's isCompassEnabled and the like.
     */
    private boolean zoomControls, compass, myLocationButton, scrollGestures, zoomGestures, rotateGestures;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }
}
