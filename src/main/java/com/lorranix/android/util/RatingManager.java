/*
 * Keeps the rating state in three shared preferences: ratingversion, logincount and ratingdone.
 * checkAppVersion resets the count and the flag when the major version changes, and
 * incrementLoginCount adds one per login. isMajorRelease reads both to decide whether to ask, and
 * maybeShowRating shows the dialog, where the Rate and No buttons set the flag.
 */
package com.lorranix.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The rate-the-app prompt. Logins are counted per major version (the first number of the
 * version name); from the third login of a major version the Home screen may ask once, and a
 * Yes or No answer ("ratingdone") keeps it from asking again until the next major version.
 */
public class RatingManager {

    /**
     * The count at which asking becomes due. With 3, the third counted login is the first that
     * qualifies.
     */
    private static final int LOGINS_BEFORE_PROMPT = 3;

    private final Activity activity;

    public RatingManager(Activity activity) {
        this.activity = activity;
    }

    /** A new major version starts the login count and the prompt over. */
    public static void checkAppVersion(Activity activity) {
        int major = getMajorVersion(activity);
        // For example, a stored major of 4 and version name 5.0.2 give 5, so the count and the
        // flag both reset.
        if (ProjectUtil.getSharedInt(activity, "ratingversion") != major) {
            ProjectUtil.putSharedInt(activity, "ratingversion", major);
            ProjectUtil.putSharedInt(activity, "logincount", 0);
            ProjectUtil.putSharedBoolean(activity, "ratingdone", false);
        }
    }

    public static void incrementLoginCount(Activity activity) {
        // A new major version restarts the count only if checkAppVersion has run before this call.
        ProjectUtil.putSharedInt(activity, "logincount", getLoginCount(activity) + 1);
    }

    public static int getLoginCount(Context context) {
        return ProjectUtil.getSharedInt(context, "logincount");
    }

    /** True when this major release has had enough logins and has not been rated yet. */
    public static boolean isMajorRelease(Activity activity) {
        // Both conditions must hold. For example, logincount 2 gives false, while 3 or more with
        // ratingdone false gives true.
        return !ProjectUtil.getSharedBoolean(activity, "ratingdone")
                && getLoginCount(activity) >= LOGINS_BEFORE_PROMPT;
    }

    public void maybeShowRating() {
        // Checks nothing itself; isMajorRelease holds the conditions. Later leaves ratingdone
        // unset, so the question can come back at a later login.
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, please take a moment to rate it.")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Marked done before the store link is opened.
                        ProjectUtil.markRatingDone(activity);
                        ProjectUtil.openViewIntent(activity, "market://details?id=" + activity.getPackageName());
                    }
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ProjectUtil.markRatingDone(activity);
                    }
                })
                .show();
    }

    private static int getMajorVersion(Context context) {
        try {
            // Uses the text before the first dot: 3.12.1 gives 3, and 10 gives 10.
            return Integer.parseInt(ProjectUtil.getAppVersionName(context).split("\\.")[0].trim());
        } catch (RuntimeException e) {
            // A null version name, empty text or a non-numeric start such as beta all end here as
            // 0, so all such versions share one count.
            return 0;
        }
    }
}
