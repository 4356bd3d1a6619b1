/*
 * Checks the push flow end to end against the stub server. A first start fetches a device token,
 * stores it encrypted and registers it with the user's GUID. A message handed to
 * NotificationReceiver shows as a notification whose tap intent opens the given link, and a
 * renewed token is registered again. The ShadowInstanceIdRpc shadow is installed for the whole
 * test. await polls a condition while letting the main looper run, and registered scans the
 * registration bodies the server recorded.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.shadows.ShadowInstanceIdRpc;
import com.google.firebase.messaging.RemoteMessage;
import com.lorranix.android.receivers.NotificationReceiver;
import com.lorranix.android.util.ProjectUtil;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstanceIdRpc.class)
public class PushTest {

    /**
     * Polls every 50 ms of idled time for up to 15 seconds of wall time, then fails with a
     * timeout; the condition is checked first, so one that is already true passes at once.
     */
    private static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            AppDriver.idleFor(50);
        }
    }

    private static boolean registered(StubServer server, String token, String guid) {
        for (Map<String, Object> body : server.pushTokens()) {
            // A registration counts only when the token and the GUID match in the same body, so an
            // earlier registration of another token cannot satisfy a wait for a new one.
            if (token.equals(body.get("device_token")) && guid.equals(body.get("user_guid"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void tokenIsRegisteredAndAPushShowsAsANotification() {
        StubServer server = AppDriver.pointAtServer();
        // the signature app whose server configuration turns notifications on (DevHack's sig_appid)
        ProjectUtil.putSharedInt(AppDriver.app(), "sig_appid", 1002);
        // first start with nothing stored: Home fetches a token (Play services' answer) and registers it
        HomeActivity home = AppDriver.home();
        String guid = ProjectUtil.getGuid(home);
        // The token is read only once it exists; the next wait also requires the stored accepted
        // status, so the whole registration round trip has finished before the push is sent.
        await(() -> ProjectUtil.getEncryptedPref(home, "device_token") != null);
        String token = ProjectUtil.getEncryptedPref(home, "device_token");
        await(() -> registered(server, token, guid)
                && "accepted".equals(ProjectUtil.getEncryptedPref(home, "reg_status")));

        // The service is created directly and its callbacks are called by hand, so no real
        // messaging connection takes part.
        NotificationReceiver push = Robolectric.buildService(NotificationReceiver.class).create().get();

        push.onMessageReceived(new RemoteMessage.Builder("1002@gcm.googleapis.com")
                .addData("message", "Price cut on 12 Oak St")
                .addData("notification_url", "com.lorranix.android://open?type=LISTING_DETAILS&propertyid=P1001").build());
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // Exactly one notification means the message produced one and no other notification was
        // posted during the start.
        assertEquals(1, shown.size());
        assertEquals("Price cut on 12 Oak St", shadowOf(shown.get(0)).getContentText().toString());
        // getSavedIntent returns the intent inside the PendingIntent, so its action and link can
        // be checked.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertTrue(tap.getDataString().contains("propertyid=P1001"));

        // A new token must be registered again under the same GUID and must also replace the
        // stored token.
        push.onNewToken("token-renewed");
        await(() -> registered(server, "token-renewed", guid));
        assertEquals("token-renewed", ProjectUtil.getEncryptedPref(home, "device_token"));
    }
}
