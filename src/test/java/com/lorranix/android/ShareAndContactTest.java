/*
 * Drives the contact features of the default home against the stub server and checks what the app
 * hands to other apps. Each test taps a menu item and picks an option from the contact sheet with
 * pick. awaitOtherApp then drains started intents until one has the expected action, and that
 * intent's extras and data are asserted. The call test also waits for the server's tracking
 * record. The chat test follows a zip search into a listing's details to reach the agent chat from
 * its contact sheet.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.lorranix.android.config.AppResources;
import com.lorranix.android.results.SearchResults;
import com.lorranix.android.search.ZipSearch;
import com.lorranix.android.util.ProjectUtil;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Share the app, support e-mail, a call to the agent with its tracking call, and chat with the agent. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndContactTest {

    @Before
    public void freshProcess() {
        // Clears the static menu so each test loads its own menu.
        HomeActivity.currentMenu = null;
    }

    /** Waits for the app to hand an intent to another app (mail, dialer), and takes it. */
    private static Intent awaitOtherApp(String action) {
        // Started intents with other actions are taken off the queue and dropped; only the first
        // intent with the given action is returned, within 20 seconds of wall time.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            AppDriver.idle();
            Intent next = shadowOf(AppDriver.app()).getNextStartedActivity();
            if (next != null && action.equals(next.getAction())) {
                return next;
            }
            AppDriver.idleFor(25);
        }
        throw new AssertionError("no " + action + " intent");
    }

    /**
     * The first headerRows rows are skipped, so a label shown in them is never matched.
     */
    private static void pick(Dialog sheet, String label, int headerRows) {
        ListView options = sheet.findViewById(AppResources.Ids.contactOptions);
        for (int i = headerRows; i < options.getAdapter().getCount(); i++) {
            // An option matches by the adapter item's string form or by a text shown in its row,
            // so both plain string items and rows built from other data are found.
            if (label.equals(String.valueOf(options.getAdapter().getItem(i)))
                    || AppDriver.texts(options.getAdapter().getView(i, null, options)).contains(label)) {
                // The click gets a freshly built row for the same position, and idle then runs
                // whatever the click posted.
                options.performItemClick(options.getAdapter().getView(i, null, options), i, i);
                AppDriver.idle();
                return;
            }
        }
        throw new AssertionError("no option " + label + " in " + AppDriver.texts(options));
    }

    @Test
    public void shareTheAppByEmailSendsTheServersInvitation() {
        HomeActivity home = AppDriver.home();
        ((ViewPager) home.findViewById(AppResources.Ids.viewflow)).setCurrentItem(2); // third page of the grid
        AppDriver.idle();
        AppDriver.tapMenuItem(home, "Share This App");
        // The share sheet has no header row, so the search starts at 0.
        pick(ShadowDialog.getLatestDialog(), home.getString(AppResources.Strings.email_str), 0);

        Intent mail = awaitOtherApp(Intent.ACTION_SEND);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The invitation carries the user's GUID as ref, and the body must contain that link.
        assertTrue(body, body.contains("App.jsp?ref=" + ProjectUtil.getGuid(home)));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Try the"));
    }

    @Test
    public void feedbackMailsSupportWithTheDeviceDetails() {
        HomeActivity home = AppDriver.home();
        AppDriver.tapMenuItem(home, "Send Feedback");

        Intent mail = awaitOtherApp(Intent.ACTION_SEND);
        String support = home.getString(AppResources.Strings.support_email);
        // support_email may list several addresses separated by commas; all of them must appear as
        // recipients, in the same order.
        assertEquals(Arrays.asList(support.split(",")), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("GUID: " + ProjectUtil.getGuid(home)));
    }

    @Test
    public void callingTheOfficeIsTrackedAndDialed() {
        HomeActivity home = AppDriver.home();
        StubServer server = AppDriver.server;
        // The count taken before the call lets the wait below tell the new record from earlier
        // ones.
        int tracked = server.tracking().size();
        AppDriver.tapMenuItem(home, "Contact Us");
        // The contact sheet has one header row above its options.
        pick(ShadowDialog.getLatestDialog(), home.getString(AppResources.Strings.call_to_see_str), 1);

        Intent dial = awaitOtherApp(Intent.ACTION_CALL);
        assertEquals("tel:555-0100", dial.getDataString());
        // The tracking record may arrive after the dial intent, so the server is polled for up to
        // 10 seconds of wall time until its list grows.
        long deadline = System.currentTimeMillis() + 10_000;
        while (server.tracking().size() == tracked && System.currentTimeMillis() < deadline) {
            AppDriver.idleFor(50);
        }
        Map<String, String> call = server.tracking().get(server.tracking().size() - 1);
        assertEquals(call.toString(), "555-0100", call.get("phoneNumber"));
        assertEquals("M", call.get("origin"));
        assertEquals("LRX", call.get("leadBrand"));
    }

    @Test
    public void textingTheLinkedAgentSendsTheServersMessage() {
        // Linking to an agent first makes the text option address that agent.
        ReferrerAndDeepLinkTest.installedFrom("textcode=PATM");
        HomeActivity home = AppDriver.home();
        AppDriver.tapMenuItem(home, "Contact Us");
        pick(ShadowDialog.getLatestDialog(), home.getString(AppResources.Strings.text_for_info), 1);

        Intent sms = awaitOtherApp(Intent.ACTION_SENDTO);
        assertEquals("sms:555-0111", sms.getDataString());
        // The SMS body greets the linked agent by the name the server gave.
        assertEquals("Hi Pat Morgan, I have a question about buying or selling a home.", sms.getStringExtra("sms_body"));
    }

    /** Linked to an agent: the CHAT_LOGIN item and a listing's contact sheet open the chat with that agent. */
    @Test
    public void chatFromTheMenuAndAListingsContactSheetIsWithTheLinkedAgent() {
        ReferrerAndDeepLinkTest.installedFrom("textcode=PATM");
        HomeActivity home = AppDriver.home();
        ((ViewPager) home.findViewById(AppResources.Ids.viewflow)).setCurrentItem(2);
        AppDriver.idle();
        AppDriver.tapMenuItem(home, "Chat with an Agent");
        Activity chat = AppDriver.follow(home, a -> a instanceof ChatActivity);
        // The exact list comparison requires the agent's name to be the chat screen's only text.
        assertEquals("[Pat Morgan]", AppDriver.texts(chat.getWindow().getDecorView()).toString());
        // Back closes the chat so the home is current again before its grid is paged back to the
        // first page.
        chat.onBackPressed();

        ((ViewPager) home.findViewById(AppResources.Ids.viewflow)).setCurrentItem(0);
        AppDriver.idle();
        AppDriver.tapMenuItem(home, "Zip Code Search");
        Activity search = AppDriver.follow(home, a -> a instanceof ZipSearch);
        ((EditText) search.findViewById(AppResources.Ids.SearchZip)).setText("62701");
        search.findViewById(AppResources.Ids.SubmitButton).performClick();
        Activity results = AppDriver.follow(search, a -> a instanceof SearchResults && a.findViewById(AppResources.Ids.ResultList) != null
                && ((ListView) a.findViewById(AppResources.Ids.ResultList)).getCount() > 1);
        ((ListView) results.findViewById(AppResources.Ids.ResultList)).performItemClick(null, 0, 0);
        // Any new activity after the results counts as the details screen, whose call button opens
        // the contact sheet.
        Activity detail = AppDriver.follow(results, a -> a != results);
        detail.findViewById(AppResources.Ids.call).performClick();
        pick(AppDriver.awaitDialog(), home.getString(AppResources.Strings.chat_with_agent), 1);
        Activity listingChat = AppDriver.follow(detail, a -> a instanceof ChatActivity);
        // A chat opened from the details sheet carries details in chacheParam.
        assertEquals("details", listingChat.getIntent().getStringExtra("chacheParam"));
        assertEquals("[Pat Morgan]", AppDriver.texts(listingChat.getWindow().getDecorView()).toString());
    }
}
