/*
 * Runs sign-in and registration on AppLoginT3 after the stub server is set to name login template
 * 3, reusing type and submit from LoginActivityTest. openLogin sets that server config before
 * AppDriver.home() starts the app, so Sign In leads to this screen. Registration is first tried
 * with a five-character password, which must be refused on the field with no account created, and
 * then with six characters, which succeeds.
 */
package com.lorranix.android.login;

import static com.lorranix.android.login.LoginActivityTest.submit;
import static com.lorranix.android.login.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.R;
import com.lorranix.android.api.DataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server names login template 3: "Sign In" opens AppLoginT3. */
@RunWith(RobolectricTestRunner.class)
public class AppLoginT3Test {

    static AppLoginT3 openLogin() {
        AppDriver.pointAtServer().signIn("USER", "INTERNAL", "3");
        HomeActivity home = AppDriver.home();
        AppDriver.tapMenuItem(home, "Sign In");
        return (AppLoginT3) AppDriver.follow(home, a -> a instanceof AppLoginT3);
    }

    @Test
    public void signsIn() {
        AppLoginT3 login = openLogin();
        type(login, R.id.username, "demo@lorranix.test");
        type(login, R.id.password, "secret1");
        assertEquals("Welcome, Dana!", submit(login, R.id.login));
        assertNotNull(AppDriver.server.ticketFor("demo@lorranix.test"));
        // The session the app marks as authenticated must be the one it is currently using.
        assertEquals(DataProvider.jsessionId, DataProvider.authenticatedSession);
    }

    @Test
    public void registersWithTheServersPasswordRule() {
        AppLoginT3 login = openLogin();
        login.findViewById(R.id.registerLink).performClick();
        type(login, R.id.firstName, "Max");
        type(login, R.id.lastName, "Hale");
        type(login, R.id.email, "max.hale@lorranix.test");
        type(login, R.id.password, "abc12");
        type(login, R.id.cpassword, "abc12");
        login.findViewById(R.id.signup).performClick();
        assertEquals(login.getString(R.string.password_length),
                String.valueOf(((EditText) login.findViewById(R.id.password)).getError()));
        // The absence of a ticket shows that the short password never created an account on the
        // server.
        assertNull(AppDriver.server.ticketFor("max.hale@lorranix.test"));

        type(login, R.id.password, "abc123");
        type(login, R.id.cpassword, "abc123");
        assertEquals("Welcome, Max!", submit(login, R.id.signup));
        assertNotNull(AppDriver.server.ticketFor("max.hale@lorranix.test"));
    }
}
