/*
 * Base for fragment-based screens that logs each lifecycle step and, on create, resume and stop,
 * records screen events through Logger unless loggingEnabled is false. onCreate stores the newest
 * instance in a static weak reference. getSupportFragmentManager reads that reference, so an older
 * screen hands back the fragment manager of the newest live screen. onCreate also reinitializes
 * and restarts the app through ProjectUtil when ProjectUtil reports that the app was killed. A
 * receiver field logs the extras of a pushed intent and shows its message extra as an alert.
 */
package com.lorranix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lorranix.android.util.ProjectUtil;

import java.lang.ref.WeakReference;
import java.util.Set;

public abstract class AppActivity extends FragmentActivity {

    /**
     * Shared by every subclass. The weak reference lets a destroyed screen be collected even while
     * it is still the last one created.
     */
    private static WeakReference<FragmentActivity> currentActivity;
    /**
     * Subclasses can clear this to skip the Logger.logEvent calls in onCreate, onResume and
     * onStop. Field initializers run during construction, before onCreate, so clearing it in a
     * subclass initializer also suppresses the create event.
     */
    protected boolean loggingEnabled = true;

    /**
     * Logs every extra of the received intent and shows the message extra through
     * ProjectUtil.showAlertAndFinish only when it is non-empty. It then calls abortBroadcast, so
     * lower-priority receivers of an ordered broadcast do not get it.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Bundle pushNotificationExtras = intent.getExtras();
                String messageStr = pushNotificationExtras.getString("message");
                Set<String> keys =
                        pushNotificationExtras.keySet();
                for (String key : keys) {
                    Log.i("NotificationService", "App reveiver:" + key + "=" + pushNotificationExtras.getString(key) + "\n");
                }
                if (messageStr != null && messageStr.length() > 0) {
                    ProjectUtil.showAlertAndFinish(messageStr, "Notification", AppActivity.this, false);
                }
                abortBroadcast();
            }
        }
    };

    @Override
    public FragmentManager getSupportFragmentManager() {
        FragmentManager fm = null;

        // Uses this screen's own manager in three cases: no screen is recorded, this is the
        // recorded screen, or the recorded one was collected. Otherwise it returns the manager of
        // the most recently created screen.
        if (currentActivity == null || this == currentActivity.get() || currentActivity.get() == null) {
            fm = super.getSupportFragmentManager();
        } else {
            fm = currentActivity.get().getSupportFragmentManager();
        }

        return fm;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests a 32-bit RGBA surface for the window once it is attached.
        getWindow().setFormat(PixelFormat.RGBA_8888);

    }


    /**
     * this method plugs from button back (on top)
     */
    public void onBackPressed(View v) {
        onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String className = this.getClass().getName();
        Log.d("AppActivity", "onCreate: " + className);

        // Check if app was killed by Android and it is defined behavior
        // If Yes start app from beginning
        if (ProjectUtil.isAppKilled()) {
            // Reinitializes app state, then logs out and restarts, so a screen recreated after the
            // process died does not run on missing state.
            ProjectUtil.initializeApp(this);
            ProjectUtil.logoutAndRestart(this);
        }

        // set current activity weak reference
        currentActivity = new WeakReference<FragmentActivity>(this);

        if (loggingEnabled)
            Logger.logEvent("OnCreate Screen:" + this.getClass().getSimpleName());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        String className = this.getClass().getName();
        Log.d("AppActivity", "onDestroy: " + className);
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
        Logger.log("LOW MEMORY CALLED");
        isTaskRoot();

    }


    @Override
    public void onPause() {
        super.onPause();

        String className = this.getClass().getName();
        Log.d("AppActivity", "onPause: " + className);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        String className = this.getClass().getName();
        Log.d("AppActivity", "onRestart: " + className);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        Log.i("Restore", "onRestoreInstanceState: " + this.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        String className = this.getClass().getName();
        Log.d("AppActivity", "onResume: " + className);
        // The "Entering" event on each resume pairs with the "Exiting" event on each stop.
        // onCreate adds a separate creation event.
        if (loggingEnabled) {
            Logger.logEvent("Entering Screen:" + this.getClass().getSimpleName());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        Log.i("Restore", "onSaveInstanceState: " + this.toString());

    }

    @Override
    public void onStop() {
        super.onStop();
        String className = this.getClass().getName();
        Log.d("AppActivity", "onStop: " + className);
        if (loggingEnabled) {
            Logger.logEvent("Exiting Screen:" + this.getClass().getSimpleName());
        }
    }

}
