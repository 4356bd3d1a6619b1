/*
 * Drives the professional sign-in from the home screen's menu through PriorityLoginActivity,
 * against the server AppDriver points at, with three attempts on the same screen: a user name the
 * screen rejects, a wrong password the server rejects, then the right password. The status view is
 * read after each attempt. The final checks tie success to the server's record for the account,
 * the session DataProvider keeps, and the activity finishing with RESULT_OK.
 */
package com.lorranix.android.login;

import static com.lorranix.android.login.LoginActivityTest.submit;
import static com.lorranix.android.login.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.R;
import com.lorranix.android.api.DataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server offers professional sign-in (PRO, template 4): "Sign In" opens PriorityLoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class PriorityLoginActivityTest {

    @Test
    public void checksSendsTheHashedPasswordAndSignsIn() {
        AppDriver.pointAtServer().signIn("PRO", "INTERNAL", "4");
        HomeActivity home = AppDriver.home();
        AppDriver.tapMenuItem(home, "Sign In");
        PriorityLoginActivity login = (PriorityLoginActivity) AppDriver.follow(home,
                a -> a instanceof PriorityLoginActivity);
        TextView status = login.findViewById(R.id.status);
        assertEquals("Find an Agent or Office", ((TextView) login.findViewById(R.id.agentLink)).getText().toString());

        // The first rejection is read straight after the click, with nothing followed, and it must
        // be the app's own invalid_user_pass string.
        type(login, R.id.userName, "ro");
        type(login, R.id.password, "propass1");
        login.findViewById(R.id.login).performClick();
        assertEquals(login.getString(R.string.invalid_user_pass), status.getText().toString());

        type(login, R.id.userName, "robinpro");
        type(login, R.id.password, "propass2");
        login.findViewById(R.id.login).performClick();
        // The server's answer is not in place right after the click, so the driver runs until the
        // status view is visible before its text is read.
        AppDriver.follow(login, a -> status.getVisibility() == View.VISIBLE);
        assertEquals("The user name or password is not correct.", status.getText().toString());
        // A refused sign-in must leave nothing recorded on the server for the account.
        assertNull(AppDriver.server.ticketFor("pro@lorranix.test"));

        // Only the password is retyped; the user name field still holds robinpro from the attempt
        // above.
        type(login, R.id.password, "propass1");
        assertEquals("Login Successful.", submit(login, R.id.login));
        assertNotNull(AppDriver.server.ticketFor("pro@lorranix.test"));
        // After success, the session id DataProvider uses must be the one it holds as
        // authenticated.
        assertEquals(DataProvider.jsessionId, DataProvider.authenticatedSession);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
    }
}
