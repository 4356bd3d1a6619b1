/*
 * Handles Firebase Cloud Messaging callbacks for pushes and device tokens. onMessageReceived
 * copies a push's extras into a JSONObject along with a generated messageid. showNotification
 * turns that object into a tappable notification that opens the payload's notification_url and
 * vibrates. onNewToken saves the token and, when the NOTIFICATIONS_ENABLED config flag is set,
 * registerDevice posts it to the server asynchronously. The OkHttp callback parses the reply, and
 * handleRegistrationResponse records the outcome in the shared string reg_status.
 */
package com.lorranix.android.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.network.ApiClient;
import com.lorranix.android.util.ProjectUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends FirebaseMessagingService {

    /**
     * Channel id used both to create the channel and to build each notification; on Android 8.0
     * and later the two must match for the notification to show.
     */
    private static final String NOTIFICATION_CHANNEL = "messages";


    /**
     * Does nothing for a null or empty message. Otherwise it needs the keys message,
     * notification_url and messageid, and a missing key throws JSONException to the caller before
     * the device vibrates or anything is posted. soundAlert true vibrates for 500 ms, and false
     * cancels any vibration.
     */
    private static void showNotification(Context context, JSONObject displayMessage, boolean soundAlert)
            throws org.json.JSONException {
        if (displayMessage != null && displayMessage.length() > 0) {
            int icon = AppResources.Drawables.icon;
            CharSequence title = context.getString(AppResources.Strings.app_name);
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from API 26; creating a channel that already exists keeps its
            // user-changed settings, so doing it on every message does not reset them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                        title, NotificationManager.IMPORTANCE_DEFAULT));
            }

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                            .setSmallIcon(icon)
                            .setContentTitle(title)
                            .setContentText(displayMessage.getString("message"));

            Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
            notificationIntent.setData(Uri.parse(displayMessage.getString("notification_url")));


            // The message id doubles as the request code here and as the notification id at
            // notify, so each message gets its own PendingIntent and a later message with the same
            // id replaces the earlier notification. FLAG_IMMUTABLE is required when targeting
            // Android 12 and later.
            PendingIntent contentIntent = PendingIntent
                    .getActivity(context, displayMessage.getInt("messageid"), notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(contentIntent);

            // Dismisses the notification once the user taps it.
            mBuilder.setAutoCancel(true);

            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (soundAlert) {
                vibrator.vibrate(500);
            } else {
                vibrator.cancel();
            }

            notificationManager.notify(displayMessage.getInt("messageid"), mBuilder.build());
        }
    }

    /**
     * Sends the token to the server as JSON with the app id, user guid and signature id, under the
     * API key header. enqueue returns at once, and the result arrives on the callback's thread. A
     * JSONException while building the body is logged, and no request is sent.
     */
    private void registerDevice(String regId) {
        final String guid = ProjectUtil.getGuid(getApplicationContext());
        final String REG_ID_URL = ProjectUtil.getAppTag(getApplicationContext()) + "notification/register";

        Callback responseCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is only printed, so reg_status keeps its previous value.
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonData = null;
                JSONObject jObject = null;
                try {
                    // The body is read whole; a reply that is not JSON throws JSONException here,
                    // which is printed and skips handleRegistrationResponse, leaving reg_status
                    // unchanged.
                    jsonData = response.body().string();
                    jObject = new JSONObject(jsonData);
                    handleRegistrationResponse(jObject, response);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        JSONObject regParams = new JSONObject();
        try {
            regParams.putOpt("app_id", getString(AppResources.Strings.app_id));
            regParams.putOpt("device_token", regId);
            regParams.putOpt("user_guid", guid);
            regParams.putOpt("sig_id", ProjectUtil.getSignatureAppId(null));

            if (ProjectUtil.urlLogEnabled) {
                Log.i("NotificationService", "URL:" + REG_ID_URL + "\n" + "Params:" + regParams.toString());
                Log.i("URL", REG_ID_URL);
            }

            final Request request = new Request.Builder().url(REG_ID_URL)
                    .post(RequestBody.create(MediaType.parse("application/json"), regParams.toString()))
                    .header("content-type", "application/json;charset=utf-8")
                    .header("Accept", "application/json")
                    .header("X-LORRANIX-API-KEY", getString(AppResources.Strings.sa_api_key))
                    .build();

            ApiClient.getClient().newCall(request).enqueue(responseCallback);
        } catch (JSONException e) {
            Log.i("NotificationService", "Exception while subscribing ", e);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Bundle messageData = message.toIntent().getExtras();
        if (messageData != null) {
            try {
                JSONObject data = new JSONObject();
                // Keeps the id positive so it can serve as notification and request code
                int generatedId = (int) System.currentTimeMillis() & 0x0FFFFFFF;

                // Example: if the low 32 bits of the current time are 0xABCDEF12, the mask clears
                // the top four bits to give 0x0BCDEF12; ids repeat every 2^28 ms, about 74.6
                // hours.
                data.put("messageid", generatedId);

                Log.i("NotificationService", "Message id:" + data.getInt("messageid"));


                // Extras are copied after messageid, so a payload key named messageid replaces the
                // generated id with its string, which getInt later accepts only if it parses as a
                // number. Bundle.getString yields null for non-string values, and putting null
                // removes the key.
                for (String key : messageData.keySet()) {
                    data.put(key, messageData.getString(key));
                }

                // A payload lacking message or notification_url throws JSONException, which is
                // printed, and no notification appears.
                showNotification(getApplicationContext(), data, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.i("NotificationService", " No Data for push");
        }
    }

    /**
     * Runs on the OkHttp callback thread. An HTTP 200 with a parsed body stores accepted. Any
     * other status stores notaccepted after logging the status code and message.
     */
    public void handleRegistrationResponse(JSONObject jsonResponse, Response response) {
        Log.d("NotificationService", "processing push registration response");
        String regStatus = null;
        if (response.code() == 200) {
            if (jsonResponse != null) {
                Log.i("NotificationService", "push registration accepted");
                Log.i("NotificationService", jsonResponse.toString());
                regStatus = "accepted";
            } else {
                Log.i("NotificationService", "push registration NOT accepted");
                regStatus = "notaccepted";
            }
        } else {
            Log.i("NotificationService",
                    "push registration NOT accepted" + " Http status code:" + response.code()
                            + " Error message: " + response.message());
            regStatus = "notaccepted";
        }
        ProjectUtil.putSharedString(getApplicationContext(), "reg_status",
                regStatus);
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.i("NotificationReceiver", "Found new Token Id:" + s);
        ProjectUtil.putSharedString(getApplicationContext(), "device_token", s);


        // The token is registered only when NOTIFICATIONS_ENABLED is "true", compared
        // case-insensitively; otherwise the new token is only stored.
        String notificationsEnabled = ProjectUtil.appConfig.getValue("NOTIFICATIONS_ENABLED");
        if ("true".equalsIgnoreCase(notificationsEnabled)) {
            registerDevice(s);
        }
        // AGENT_CONTACT_CHAT only produces a log line here.
        String isContactChatAppEnabled = ProjectUtil.appConfig.getValue("AGENT_CONTACT_CHAT");
        if ("true".equalsIgnoreCase(isContactChatAppEnabled)) {
            Log.i("NotificationReceiver", "Chat was here.");
        }
    }
}
