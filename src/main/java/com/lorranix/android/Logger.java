/*
 * Sends the app's log lines to android.util.Log under the one tag App, and also serves as an
 * uncaught-exception handler. An instance holds the handler that was installed before it. On a
 * crash it may first store a report with the thread, the network and the stack trace, and it then
 * always passes the crash on to that earlier handler when one exists.
 */
package com.lorranix.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.lorranix.android.util.ProjectUtil;

/**
 * App log (android.util.Log) and the default uncaught-exception handler. When the developer
 * setting CRASHEMAIL_SETTING is on, a crash is kept in the pref CRASHREPORT, which the next
 * Home screen offers to send by e-mail; the crash then goes on to the previous handler.
 */
public class Logger implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "App";

    private final Thread.UncaughtExceptionHandler previousHandler;
    private final ConnectivityManager connectivityManager;
    private final Context context;

    public Logger(Thread.UncaughtExceptionHandler previousHandler, ConnectivityManager connectivityManager,
            Context context) {
        this.previousHandler = previousHandler;
        this.connectivityManager = connectivityManager;
        this.context = context;
    }

    public static void log(String msg) {
        // String.valueOf turns a null msg into the text null rather than passing null on to Log.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void logEvent(String event) {
        Log.i(TAG, "Event: " + event);
    }

    public static void logAction(String action) {
        Log.i(TAG, "Action: " + action);
    }

    public static String getStackTraceString(Throwable t) {
        return Log.getStackTraceString(t);
    }

    public static String describeError(Exception e) {
        // A null exception gives an empty string. Otherwise the result is the simple class name
        // and the message: IOException with message timeout gives IOException: timeout, and with a
        // null message it gives IOException: null.
        return e == null ? "" : e.getClass().getSimpleName() + ": " + e.getMessage();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Everything that stores the report is caught, so a failure here cannot keep the crash
        // from reaching previousHandler.
        try {
            if (ProjectUtil.getSharedBoolean(context, "CRASHEMAIL_SETTING")) {
                // With no connectivity manager or no active network, the report says none for the
                // network.
                NetworkInfo network = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
                ProjectUtil.putSharedString(context, "CRASHREPORT", "Thread: " + thread.getName()
                        + "\nNetwork: " + (network != null ? network.getTypeName() + " " + network.getState() : "none")
                        + "\n" + getStackTraceString(ex));
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not store crash report", e);
        }
        // Called last, so the report is stored before the earlier handler runs. With no earlier
        // handler, this code does nothing more with the crash.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
