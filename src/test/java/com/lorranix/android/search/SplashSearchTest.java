/*
 * Robolectric tests of two server paths through the app: an agent search that must outlive an
 * expired session, and a contact form whose load gets an error that ErrorAction must show. Each
 * test starts from AppDriver.home(), clicks views and uses AppDriver.follow to follow the
 * activities the app starts until a predicate holds. The ShadowTabHosting shadows in Config apply
 * to both tests.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.shadows.ShadowTabHosting;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.results.OfficeAgentSearchResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTabHosting.Host.class, ShadowTabHosting.Spec.class})
public class SplashSearchTest {

    /** The agent search runs in a SplashSearch; an expired session is answered 02001, and the runner logs in again. */
    @Test
    public void expiredSessionLogsInAgainAndTheSearchSucceeds() {
        HomeActivity home = AppDriver.home();
        AppDriver.tapMenuItem(home, "Find an Office or Agent");
        Activity form = AppDriver.follow(home, a -> a instanceof DynamicOfficeAgentSearch);
        // The address field and the search button are looked up inside tab1, not in the whole
        // form.
        View tab = form.findViewById(AppResources.Ids.tab1);
        ((EditText) tab.findViewById(AppResources.Ids.addressField)).setText("Springfield, IL");

        // Kept so the check below can prove that a new login replaced the session id.
        String before = DataProvider.jsessionId;
        // Expired before the click, so the search's first request meets the expired session.
        AppDriver.server.expireSessions();
        tab.findViewById(AppResources.Ids.agentSearch).performClick();
        // The predicate also needs resultList to exist, so the list checks below never run on a
        // screen that lacks it.
        Activity results = AppDriver.follow(form, a -> a instanceof OfficeAgentSearchResult
                && a.findViewById(AppResources.Ids.resultList) != null);
        assertNotEquals(before, DataProvider.jsessionId);
        ListView list = results.findViewById(AppResources.Ids.resultList);
        assertTrue(list.getAdapter().getCount() > 1);
    }

    /**
     * A lead form for a listing the server no longer has: the server answers with an error, the
     * form's submit fails, and the runner shows the server's message in ErrorAction.
     */
    @Test
    public void serverErrorIsShownByErrorAction() {
        Activity form = AppDriver.start(ContactFormTest.formForAListingGone(AppDriver.home()));
        // the form's load (GetEmailListingBroker) is answered with the error; its progress dialog closes
        AppDriver.follow(form, a -> !ShadowDialog.getLatestDialog().isShowing());
        ((EditText) form.findViewById(AppResources.Ids.email)).setText("casey@example.test");
        ((EditText) form.findViewById(AppResources.Ids.cemail)).setText("casey@example.test");
        form.findViewById(AppResources.Ids.send).performClick();
        Activity error = AppDriver.follow(form, a -> a instanceof ErrorAction);
        AlertDialog dialog = (AlertDialog) AppDriver.awaitDialog();
        // Compared exactly, so the server's message must reach the dialog unchanged.
        assertEquals("Listing P9999 is no longer available.", shadowOf(dialog).getMessage().toString());
        AppDriver.press(dialog, AlertDialog.BUTTON_NEUTRAL);
        // The neutral button must close the ErrorAction screen, not only its dialog.
        assertTrue(error.isFinishing());
    }
}
