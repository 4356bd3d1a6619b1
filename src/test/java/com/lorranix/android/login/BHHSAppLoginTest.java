/*
 * Signs in through BHHSAppLogin after the stub server is set to name login template 2, then checks
 * the welcome alert, the server ticket and that the screen finishes.
 */
package com.lorranix.android.login;

import static com.lorranix.android.login.LoginActivityTest.submit;
import static com.lorranix.android.login.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server names login template 2: "Sign In" opens the dialog-styled BHHSAppLogin. */
@RunWith(RobolectricTestRunner.class)
public class BHHSAppLoginTest {

    @Test
    public void signsIn() {
        // The server config is set before Home starts, so the template is in place when Sign In is
        // tapped.
        AppDriver.pointAtServer().signIn("USER", "INTERNAL", "2");
        HomeActivity home = AppDriver.home();
        AppDriver.tapMenuItem(home, "Sign In");
        BHHSAppLogin login = (BHHSAppLogin) AppDriver.follow(home, a -> a instanceof BHHSAppLogin);

        type(login, R.id.email, "demo@lorranix.test");
        type(login, R.id.password, "secret1");
        assertEquals("Welcome, Dana!", submit(login, R.id.login));
        assertNotNull(AppDriver.server.ticketFor("demo@lorranix.test"));
        assertTrue(login.isFinishing());
    }
}
