/*
 * Keeps a downloaded splash image in app-private storage. Its source URL and timestamp are
 * recorded in the "saprefs" preferences under the file name plus "-url" and "-timestamp".
 * updateSplash compares the pending entry with those saved values and downloads again only when
 * the entry is newer or points to a different URL. One shared instance is reached through
 * getInstance.
 */
package com.lorranix.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorranix.android.Logger;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Class working to create caches of Splash.
 */
public class SplashCache {

    private static SplashCache instance = new SplashCache();


    private Map<String, SplashEntry> entries = new HashMap<String, SplashCache.SplashEntry>();


    private SplashCache.SplashEntry pendingSplash;


    private SplashCache() {
    }


    public static SplashCache getInstance() {
        return instance;
    }

    private Calendar getTimestamp(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("saprefs", Context.MODE_PRIVATE);
        // The empty default parses to a cleared Calendar, so any later entry timestamp counts as
        // newer.
        String ed = prefs.getString(key + "-timestamp", "");
        Calendar cal = parseTimestamp(ed);
        return cal;
    }

    /**
     * Expects year-month-day, a 'T', then hour:minute:second, all numeric. Strings of length 0 or
     * 1 yield the cleared Calendar. A longer string without 'T' makes indexOf return -1, and
     * substring then throws.
     */
    private Calendar parseTimestamp(String timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        if (timestamp != null && timestamp.length() > 1) {
            String md = timestamp.substring(0, timestamp.indexOf('T'));
            String mt = timestamp.substring(timestamp.indexOf('T') + 1);
            String[] md2 = md.split("-");
            String[] mt2 = mt.split(":");
            cal.set(Integer.parseInt(md2[0]), Integer.parseInt(md2[1]), Integer.parseInt(md2[2]),
                    Integer.parseInt(mt2[0]), Integer.parseInt(mt2[1]), Integer.parseInt(mt2[2]));
        }
        return cal;
    }

    private void refreshIfStale(Context context, String key, SplashEntry e) {
        Calendar inTime = parseTimestamp(e.timestamp);
        Calendar savedTime = getTimestamp(context, key);
        String url = getSavedUrl(context, key);
        // Either a newer timestamp or a changed URL triggers a fresh download. An empty saved URL
        // always differs from a real one.
        if (inTime.after(savedTime) || !e.url.equals(url)) {
            // The file name and the preference prefix are the same key, so the saved metadata
            // describes that file.
            saveSplash(context, key, key, e);
        }
    }

    private void saveSplash(Context context, String key, String prefix, SplashEntry e) {
        byte[] download = DataProvider.downloadBytes(e.url);
        // A failed download leaves the old file and metadata untouched. Preferences are written
        // only after the file write, so a write error keeps the old timestamp and the next update
        // tries again.
        if (download != null) {
            try {
                FileOutputStream fis = context.openFileOutput(key, Context.MODE_PRIVATE);
                fis.write(download);
                fis.close();
                SharedPreferences prefs = context.getSharedPreferences("saprefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(prefix + "-timestamp", e.timestamp);
                editor.putString(prefix + "-url", e.url);
                editor.commit();
            } catch (Exception e1) {
                Logger.log("error downloading splash " + Logger.getStackTraceString(e1));
            }

        }
    }

    private String getSavedUrl(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("saprefs", Context.MODE_PRIVATE);
        return prefs.getString(key + "-url", "");
    }

    public void updateSplash(Context context) {
        if (pendingSplash != null) {
            if (pendingSplash.isValid()) {
                // The splash is stored under the file name "login.PNG".
                refreshIfStale(context, "login.PNG", pendingSplash);
            }
        }
    }

    protected static class SplashEntry {
        private String url;
        private String timestamp;

        public boolean isValid() {
            // Both values are needed: url for the download and timestamp for the staleness check.
            return url != null && timestamp != null;
        }


    }
}
