/*
 * Tests the consumer login screen and provides type and submit, the steps the other login tests
 * import. submit clicks a button and waits for the latest dialog to be a showing AlertDialog that
 * is not the progress dialog. It then reads the message and presses the neutral button, so the
 * answer alert is dismissed before the caller goes on. The tests cover a wrong then a right
 * password, the field checks on sign-in and registration, and a registration that creates an
 * account on the stub server.
 */
package com.lorranix.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.R;
import com.lorranix.android.api.DataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Consumer sign-in (template 0): Home's "Sign In" -> ProAuthHandlerActivity -> LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Starts Home with whatever server config the test has set, and this class sets none.
     */
    static LoginActivity openLogin() {
        HomeActivity home = AppDriver.home();
        AppDriver.tapMenuItem(home, "Sign In");
        return (LoginActivity) AppDriver.follow(home, a -> a instanceof LoginActivity);
    }

    /** Clicks the button and waits for the answer's alert (past the progress dialog). */
    static String submit(Activity screen, int button) {
        return submit(screen, screen.findViewById(button));
    }

    static String submit(Activity screen, View button) {
        button.performClick();
        AppDriver.follow(screen, a -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog answer = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = shadowOf(answer).getMessage().toString();
        // Only the neutral button is pressed, so an answer alert that offered only positive or
        // negative would stay open; Favorites.ok tries all three.
        AppDriver.press(answer, DialogInterface.BUTTON_NEUTRAL);
        return text;
    }

    static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    @Test
    public void wrongPasswordShowsTheServersMessageThenSignsIn() {
        LoginActivity login = openLogin();
        StubServer server = AppDriver.server;
        assertEquals("Find an Agent or Office", ((TextView) login.findViewById(R.id.agentLink)).getText().toString());
        type(login, R.id.email, "demo@lorranix.test");
        type(login, R.id.password, "wrong1");
        assertEquals("The e-mail address or password is not correct.", submit(login, R.id.login));
        // A failed login must leave no ticket on the server.
        assertNull(server.ticketFor("demo@lorranix.test"));

        // Only the password is retyped; the email carries over from the first try.
        type(login, R.id.password, "secret1");
        assertEquals("Welcome, Dana!", submit(login, R.id.login));
        assertNotNull(server.ticketFor("demo@lorranix.test"));
        assertEquals(DataProvider.jsessionId, DataProvider.authenticatedSession);
        // RESULT_OK tells the screen that started the login that it succeeded.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
    }

    @Test
    public void fieldChecksShowTheirMessages() {
        LoginActivity login = openLogin();
        EditText email = login.findViewById(R.id.email);
        // The checks are hit in order, email required, then email format, then password required,
        // and each fix moves the error on to the next check.
        login.findViewById(R.id.login).performClick();
        assertEquals(login.getString(R.string.email_req), String.valueOf(email.getError()));
        // Two letters fail the email format check.
        type(login, R.id.email, "ab");
        login.findViewById(R.id.login).performClick();
        assertEquals(login.getString(R.string.email_invalid), String.valueOf(email.getError()));
        type(login, R.id.email, "demo@lorranix.test");
        login.findViewById(R.id.login).performClick();
        assertEquals(login.getString(R.string.password_req),
                String.valueOf(((EditText) login.findViewById(R.id.password)).getError()));

        login.findViewById(R.id.registerLink).performClick();
        type(login, R.id.firstName, "Kim");
        type(login, R.id.lastName, "Lane");
        type(login, R.id.email, "kim@lorranix");
        login.findViewById(R.id.signup).performClick();
        assertEquals(login.getString(R.string.email_invalid),
                String.valueOf(((EditText) login.findViewById(R.id.email)).getError()));
        type(login, R.id.email, "kim@lorranix.test");
        type(login, R.id.cemail, "kim@lorranix.test");
        // Three characters fail the length check here; AppLoginT3Test shows that five fail and six
        // pass on that screen.
        type(login, R.id.password, "abc");
        login.findViewById(R.id.signup).performClick();
        assertEquals(login.getString(R.string.password_length),
                String.valueOf(((EditText) login.findViewById(R.id.password)).getError()));
        // No ticket shows that none of the invalid forms created an account.
        assertNull(AppDriver.server.ticketFor("kim@lorranix.test"));
    }

    @Test
    public void registrationCreatesAnAccount() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.registerLink).performClick();
        type(login, R.id.firstName, "Jo");
        type(login, R.id.lastName, "Reed");
        type(login, R.id.email, "jo.reed@lorranix.test");
        // Registration on this screen has both the email and the password typed twice, while
        // AppLoginT3Test confirms only the password.
        type(login, R.id.cemail, "jo.reed@lorranix.test");
        type(login, R.id.password, "hello123");
        type(login, R.id.cpassword, "hello123");
        assertEquals("Welcome, Jo!", submit(login, R.id.signup));
        assertNotNull(AppDriver.server.ticketFor("jo.reed@lorranix.test"));
        assertTrue(login.isFinishing());
    }
}
