/*
 * Sets up the application. MultiDex is installed when the base context is attached. On start and
 * on every configuration change, the saved app locale is restored, or the system locale is used
 * when none is stored. onCreate also loads the app font and creates the shared RxLocation client.
 */
package com.lorranix.android;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.patloew.rxlocation.RxLocation;
import com.lorranix.android.util.ProjectUtil;

import java.util.concurrent.TimeUnit;

public class AppApplication extends Application {

    public RxLocation locationClient = null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext, before onCreate, so classes in secondary dex files can
        // load.
        MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplied here because a configuration change can reset the locale. A null stored value
        // leaves ProjectUtil.currentLocale at the system locale.
        String curLocale = ProjectUtil.getEncryptedPref(getApplicationContext(), "applicationLocale");
        if (curLocale != null)
            ProjectUtil.setLocale(curLocale, getApplicationContext());
        else
            ProjectUtil.currentLocale = ProjectUtil.getSystemLocale();

    }

    @Override
    public void onCreate() {
        super.onCreate();
        String curLocale = ProjectUtil.getEncryptedPref(getApplicationContext(), "applicationLocale");
        if (curLocale != null)
            ProjectUtil.setLocale(curLocale, getApplicationContext());
        else
            ProjectUtil.currentLocale = ProjectUtil.getSystemLocale();

        Log.i("SAApp, locale", ProjectUtil.currentLocale.toString());
        ProjectUtil.loadTypefaceFromAsset(this, "MONOSPACE", "fonts/app_font.ttf");

        locationClient = new RxLocation(this);

        // Location requests through this client give up after 20 seconds.
        locationClient.setDefaultTimeout(20, TimeUnit.SECONDS);

    }

}
