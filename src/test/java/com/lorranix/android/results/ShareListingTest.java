/*
 * Drives the listing detail screen through its share sheet and its call button against a stub
 * server, and checks each intent the app starts. The share helper taps the detail's share button
 * and hands off to pick, which finds a sheet row by its visible text and clicks it.
 * AppDriver.awaitStarted then returns the next intent started. After the call, the test reads the
 * tracking records the server received.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lorranix.android.AppDriver;
import com.lorranix.android.config.AppResources.Ids;

import java.net.URLEncoder;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** A listing shared by text, e-mail, Facebook and Twitter, and its agent called. */
@RunWith(RobolectricTestRunner.class)
public class ShareListingTest {

    /** Taps the row of the showing sheet (share or contact) that reads label. */
    static void pick(String label) {
        // pick waits for whichever dialog is showing, so it serves both the share sheet and the
        // contact sheet, provided both lay out their rows in the contactOptions list.
        Dialog sheet = AppDriver.awaitDialog();
        ListView options = (ListView) sheet.findViewById(Ids.contactOptions);
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter rather than read from the list's children,
            // so a row is found even if the list has not laid it out. The label must equal one of
            // the row's texts exactly, because it is matched against the collection of texts.
            View row = options.getAdapter().getView(i, null, options);
            if (AppDriver.texts(row).contains(label)) {
                options.performItemClick(row, i, i);
                return;
            }
        }
        // Reaching here means no row carried the label; the message lists every text in the list
        // to show what was offered.
        throw new AssertionError("no " + label + " in " + AppDriver.texts(options));
    }

    /** Taps Share on the detail screen, then the way to share; returns what the app starts. */
    static Intent share(Activity detail, String way) {
        detail.findViewById(Ids.shareButton).performClick();
        pick(way);
        return AppDriver.awaitStarted();
    }

    @Test
    public void sharesTheServersTextsAndCallsWithTracking() throws Exception {
        StubServer server = AppDriver.pointAtServer();
        // The template setting goes to the server before the detail screen opens, so the screen
        // loads with it.
        server.config("DETAIL_SCREEN_TEMPLATE", "0");
        Activity detail = DetailTest.openFirstResult("62701");
        // Every share below carries this listing page link, built from the stub server's base URL,
        // so the expectations follow wherever the server runs.
        String page = server.baseUrl() + "Listing.jsp?propId=P1001";

        Intent text = share(detail, "Text Message");
        assertEquals(Intent.ACTION_SENDTO, text.getAction());
        assertEquals("sms:", text.getDataString());
        assertEquals("Hi, take a look at 12 Oak St, Springfield, IL 62701, 3 bd, $250,000 " + page,
                text.getStringExtra("sms_body"));

        Intent mail = share(detail, "E-mail");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("A home you may like: 12 Oak St", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT),
                mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("I found this home: 12 Oak St, Springfield"));

        Intent facebook = share(detail, "Facebook");
        // The share URL carries the page and the title as query parameters, each URL-encoded as
        // UTF-8. The expected string encodes them the same way, so the whole data string can be
        // compared at once.
        assertEquals("http://m.facebook.com/sharer.php?u=" + URLEncoder.encode(page, "UTF-8") + "&t="
                + URLEncoder.encode("Check out 12 Oak St, Springfield, IL 62701 for $250,000 (MLS# 1001)", "UTF-8"),
                facebook.getDataString());

        Intent twitter = share(detail, "Twitter");
        assertEquals("https://twitter.com/intent/tweet?text="
                + URLEncoder.encode("Just listed: 12 Oak St, Springfield, IL 62701, 3 bd, $250,000 " + page, "UTF-8"),
                twitter.getDataString());

        // the header's call button: the contact sheet's call is tracked, then dialled
        detail.findViewById(Ids.call).performClick();
        pick("Call to See");
        Intent dial = AppDriver.awaitStarted();
        assertEquals("tel:555-0100", dial.getDataString());
        // Tracking reaches the server after the dial intent is started, so the test waits until at
        // least one record arrives and then reads the first record as the call.
        AppDriver.follow(detail, a -> !server.tracking().isEmpty());
        Map<String, String> call = server.tracking().get(0);
        assertEquals("TrackPropertyCall", call.get("action"));
        assertEquals("P1001", call.get("propId"));
        assertEquals("555-0100", call.get("phoneNumber"));
        assertEquals("P", call.get("callType"));
        // leadBrand is only checked for presence, not for a value.
        assertNotNull(call.get("leadBrand"));
    }
}
