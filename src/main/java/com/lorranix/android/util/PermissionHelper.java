/*
 * Takes an Android activity through a list of runtime permissions one at a time and reports the
 * result through a PermissionCallback. Along the way it shows an explanation or a settings prompt
 * when needed. start stores the activity, request code, list and callback, and the activity must
 * pass its own onRequestPermissionsResult calls on to this helper. Each round drops the
 * permissions already granted and asks only for the first one still missing. The next round starts
 * from the result callback, and when none are missing onGranted fires. A shared-preference flag
 * for each permission records that it has been asked.
 */
package com.lorranix.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    private Activity activity;
        /**
         * Request code given to start; results with any other code are ignored.
         */
        private int requestCode;
        private PermissionCallback callback;
        /**
         * Full list from start; each round filters it again instead of tracking which entries were
         * handled.
         */
        private List<PermissionRequest> permissions;

        public static class PermissionRequest {

            String permission;
            String title;
            /**
             * Message show for explaining purpose of this permission
             */
            String message;
            /**
             * Message showed when users permanently denies this permission and
             * request for failed.
             * If it is null, PermissionCallback.onDenied() is called
             */
            String deniedMessage;

            /**
             * @param permission  permission token
             * @param message     request message. It is use for user to show purpose of
             *                    request to user when user denied this requested permission
             */
            public PermissionRequest(String title, String permission, String message) {
                this(title, permission, message, null);
            }

            /**
             * @param permission    permission token
             * @param message       request message. It is use for user to show purpose of
             *                      request to user when user denied this requested permission
             * @param deniedMessage setting message. It prompts user to open permission setting page
             *                      to grant permission
             */
            public PermissionRequest(String title, String permission, String message, String deniedMessage) {
                this.title = title;
                this.permission = permission;
                this.message = message;
                this.deniedMessage = deniedMessage;
            }

            public String getPermission() {
                return permission;
            }

            public String getMessage() {
                return message;
            }

            public String getDeniedMessage() {
                return deniedMessage;
            }

            public String getTitle() {
                return title;
            }
        }

        /**
         * Stores the flag in shared preferences under the permission name itself.
         */
        private void savePermissionFlag(String permission, boolean status) {
            ProjectUtil.putSharedBoolean(activity,permission,status);
        }

        /**
         * Handles only the first permission still missing, then returns, because the loop always
         * breaks after one pass. If nothing is missing, the flow ends with onGranted.
         */
        private void requestPermissions(final List<PermissionRequest> permissions, final int request) {
            final List<PermissionRequest> reducedPermissions = removeGranted(permissions);
            if (reducedPermissions.size() == 0) {
                callback.onGranted();
                return;
            }
            for (int i = 0; i < reducedPermissions.size(); i++) {
                final PermissionRequest request1 = reducedPermissions.get(i);
                boolean result = isPermissionDenied( request1.getPermission());
                boolean result2 = ActivityCompat.shouldShowRequestPermissionRationale(activity, request1.getPermission());
                // A permission that was asked before, and for which the system no longer offers a
                // rationale, counts as permanently denied: the user chose not to be asked again,
                // so only the settings screen can grant it.
                if (isPermissionDenied( request1.getPermission())
                        && !ActivityCompat.shouldShowRequestPermissionRationale(activity, request1.getPermission())) {
                    String message = request1.getDeniedMessage();
                    if (message != null) {
                        // After this dialog the flow stops: the user is sent to the app's settings
                        // page and the callback gets neither result.
                        ProjectUtil.showAlertWithOk(message,request1.getTitle(),activity,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();  //Closing the dialog
                                openAppSettings();
                            }
                        });
                    } else {
                        //If there is no setting message for denied permission, just notify callback
                        callback.onDenied();
                    }
                } else {
                    // The permission was not asked yet, or the system suggests a rationale. If an
                    // explanation exists it is shown first, and the system request follows only
                    // after the user taps OK.
                    String message = request1.getMessage();
                    if (message != null) {
                        //Show explain box first
                        ProjectUtil.showAlertWithOk(message,request1.getTitle(),activity,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();  //Closing the dialog
                                // The flag is set before the request so a later round can tell a
                                // first request from a repeated one.
                                savePermissionFlag(request1.getPermission(),true);
                                ActivityCompat.requestPermissions(activity, new String[]{request1.getPermission()},
                                        request);
                            }
                        });
                    } else {
                        savePermissionFlag(request1.getPermission(),true);
                        ActivityCompat.requestPermissions(activity, new String[]{request1.getPermission()},
                                request);
                    }
                }
                break;
            }
        }

        public static boolean isRuntimePermissionSupported() {
            // Runtime permissions exist from Android 6.0 (API 23); older versions grant
            // permissions at install time.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        }

        public static boolean hasPermission(Context context, String permission) {
            // Before runtime permissions this always reports granted.
            return !isRuntimePermissionSupported()
                    || ActivityCompat.checkSelfPermission(context, permission) ==
                    PackageManager.PERMISSION_GRANTED;

        }

        /**
         * Returns true once this helper has requested the permission; the flag is false until
         * then.
         */
        private boolean isPermissionDenied(String permission) {
            return ProjectUtil.getSharedBoolean((Context) activity,permission);
        }

        private List<PermissionRequest> removeGranted(List<PermissionRequest> permissions) {
            List<PermissionRequest> reducedPermissions = new ArrayList<>();
            for (PermissionRequest request : permissions) {
                if (!hasPermission(activity, request.getPermission())) {
                    reducedPermissions.add(request);
                }
            }
            return reducedPermissions;
        }

        private void openAppSettings() {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivity(intent);
        }

        /**
         * Any refused permission ends the whole flow with onDenied. If all were granted, a new
         * round starts from the stored list, skips the granted entries and moves on to the next
         * missing one. Empty results mean the request was interrupted, which is also reported as
         * denied.
         */
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode == this.requestCode) {
                if (grantResults.length > 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            callback.onDenied();
                            return;
                        }
                    }
                    requestPermissions(this.permissions, this.requestCode);
                } else {
                    callback.onDenied();
                }
            }
        }

        /**
         * Must be called before onRequestPermissionsResult, because it sets the activity, code,
         * list and callback that method uses. The list is kept by reference and read again on
         * every round.
         */
        public void start(Activity activity, @NonNull List<PermissionRequest> permissions, final int request, PermissionCallback callback) {
            this.activity = activity;
            this.requestCode = request;
            this.callback = callback;
            this.permissions = permissions;
            if (!PermissionHelper.isRuntimePermissionSupported()) {
                this.callback.onGranted();
                return;
            }
            requestPermissions(permissions, request);
            return;
        }

        public interface PermissionCallback {
            void onGranted();
            void onDenied();
        }
}
