/*
 * Checks that one profile client is refused with 401 before sign-in and returns the parsed profile
 * once a ticket is stored in shared preferences. The sign-in request goes straight to the stub
 * server, and the ticket it issued is then stored under the tgt key.
 */
package com.lorranix.android.retro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.retro.api1.service.UserProfileAPIClient;
import com.lorranix.android.retro.api1.service.UserProfileAPIService;
import com.lorranix.android.retro.dao.UserProfile;
import com.lorranix.android.util.ProjectUtil;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.HttpException;
import stubserver.StubServer;

/** The user-profile client (retro/): the signed-in user's profile from the api base, parsed into UserProfile. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileClientTest {

	@Test
	public void fetchesTheSignedInUsersProfile() throws Exception {
		HomeActivity home = AppDriver.home();
		StubServer server = AppDriver.server;
		// asked before signing in: refused, and the same client then asks with the ticket stored later
		UserProfileAPIService service = UserProfileAPIClient.getClient(home).create(UserProfileAPIService.class);
		try {
			service.getUserProfile().blockingGet();
			fail("a profile without a ticket");
		} catch (HttpException e) {
			// The HttpException from the reactive call carries the response status.
			assertEquals(401, e.code());
		}
		// the user signs in; the app keeps the ticket as its sign-in deep link does
		try (InputStream in = new URL(server.baseUrl() + "Authenticate.action?email=demo@lorranix.test&password=secret1").openStream()) {
			// Reading the whole body makes the sign-in request complete before the server is asked
			// for the ticket.
			in.readAllBytes();
		}
		ProjectUtil.putSharedString(home, "tgt", server.ticketFor("demo@lorranix.test"));

		UserProfile profile = service.getUserProfile().blockingGet();

		assertEquals("Dana", profile.getProfile_first_name());
		assertEquals("Demo", profile.getProfile_last_name());
		assertEquals("demo@lorranix.test", profile.getEmail());
		assertEquals("555-0190", profile.getProfile_phone());
		assertEquals("LRX", profile.getBrand_code());
	}
}
