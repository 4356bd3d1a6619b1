/*
 * Turns raw touches on an info window view into a delayed press callback for the current marker. A
 * down inside the view's bounds arms a press, and an up schedules the callback 150 ms later. A
 * cancel, or any touch outside the bounds, disarms the press. The pressed flag makes the callback
 * run at most once per press.
 */
package com.lorranix.android.widget;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Provides an implementation of {@link android.view.View.OnTouchListener} that
 * facilitates the manual dispatching of taps on custom InfoWindows.
 */
public abstract class MarkerTouchListener implements View.OnTouchListener {

    private final View view;
    private Marker marker;

    public MarkerTouchListener(View view) {
        this.view = view;
    }

    /**
     * Built with no Looper argument, so it posts to the thread that creates this listener, and
     * that thread must have a Looper.
     */
    private final Handler handler = new Handler();

    private boolean pressed = false;

    /**
     * Arming again while pressed does nothing. Otherwise any pending callback from an earlier
     * press is dropped and the info window is shown again.
     */
    private void armPress() {
        if (!pressed) {
            pressed = true;
            handler.removeCallbacks(longPressRunnable);
            if (marker != null) {
                marker.showInfoWindow();
            }
        }
    }

    /**
     * Returns true only when a press was armed, so the delayed runnable skips the callback if the
     * press was already cancelled.
     */
    private boolean consumePress() {
        if (pressed) {
            pressed = false;
            handler.removeCallbacks(longPressRunnable);
            if (marker != null) {
                marker.showInfoWindow();
            }
            return true;
        }

        return false;
    }

    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (consumePress()) {
                onLongPress(view, MarkerTouchListener.this.marker);
            }
        }
    };

    /**
     * Called shortly after a press on the view has been released.
     *
     * @param view   The View object that was pressed.
     * @param marker the marker set through setMarker
     */
    protected abstract void onLongPress(View view, Marker marker);

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Bounds are checked against the view given to the constructor, not the view passed here.
        // Any event outside them cancels the press, moves included.
        if (0 <= motionEvent.getX() && motionEvent.getX() <= this.view.getWidth() &&
                0 <= motionEvent.getY() && motionEvent.getY() <= this.view.getHeight()) {
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    armPress();
                    break;
                case MotionEvent.ACTION_UP:
                    // The callback is delayed, not run at once; a cancel or out-of-bounds event
                    // within 150 ms disarms the press, and the runnable then does nothing.
                    handler.postDelayed(longPressRunnable, 150);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    consumePress();
                    break;
            }
        } else {
            consumePress();
        }

        // Returning false leaves the event unconsumed, so the view still handles it normally.
        return false;
    }
}
