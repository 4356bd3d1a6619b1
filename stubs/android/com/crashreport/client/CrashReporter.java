// Stand-in for the crash-report SDK's client (com.crashreport.client.CrashReporter), which no
// registry serves: only the member the app calls. A logged exception goes to the device log.
package com.crashreport.client;

import android.util.Log;

public final class CrashReporter {
    private CrashReporter() {
    }

    public static void logException(Throwable throwable) {
        Log.e("CrashReporter", "non-fatal exception", throwable);
    }
}
