/*
 * Saves a search and then a property from the near-me results, once with notifications off in the
 * server config and once with them on. With alerts off, the test also checks the empty-name alert,
 * that both names reach the server's saved items, and that no subscription was added. With alerts
 * on, it reads the newest subscription after each save and checks its type and flags, so each save
 * must append one subscription to the end of the server's list.
 */
package com.lorranix.android.fav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.R;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.shadows.ShadowTabHosting;
import stubserver.StubServer;

/** A search and a property saved from the results, with and without alerts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowTabHosting.class, ShadowTabHosting.Host.class, ShadowTabHosting.Spec.class, ShadowTabHosting.Sandbox.class })
public class SaveTest {

	@Test
	public void savesASearchAndAPropertyFromTheResults() {
		AppDriver.pointAtServer().config("NOTIFICATIONS_ENABLED", "false");
		HomeActivity home = AppDriver.home();
		StubServer server = AppDriver.server;
		Favorites.signIn(home);
		// The count before any save is kept so that the last line can prove the no-alert path sent
		// no subscription.
		int subscriptions = server.subscriptions().size();
		Activity list = Favorites.homesNearMe(home);

		list.findViewById(R.id.saveButton).performClick();
		Activity save = AppDriver.follow(list, a -> a instanceof SaveSearchActivity);
		// An empty name is tried first; the screen must refuse it with its own string and stay
		// open for the second try.
		Favorites.saveAs(save, "");
		assertEquals(save.getString(R.string.alert_save_name_empty), Favorites.answer(save));
		Favorites.ok();
		Favorites.saveAs(save, "Downtown homes");
		assertEquals("Your search \"Downtown homes\" was saved.", Favorites.answer(save));
		Favorites.ok();
		assertTrue(server.savedItems().toString(), server.savedItems().contains("S:Downtown homes"));

		// Row 0 of the same results list is opened, and the next check expects it to be the 12 Oak
		// St listing.
		Activity detail = Favorites.openRow(list, 0);
		detail.findViewById(R.id.saveButton).performClick();
		Activity saveProperty = AppDriver.follow(detail, a -> a instanceof SavePropertyActivity);
		// The save screen fills in the listing's address as the name, and saving without editing
		// keeps that name.
		assertEquals("12 Oak St Springfield, IL 62701", ((TextView) saveProperty.findViewById(R.id.saveName)).getText().toString());
		saveProperty.findViewById(R.id.buttonSave).performClick();
		assertEquals("\"12 Oak St Springfield, IL 62701\" was saved to your favorites.", Favorites.answer(saveProperty));
		assertTrue(server.savedItems().toString(), server.savedItems().contains("P:12 Oak St Springfield, IL 62701"));
		assertEquals(subscriptions, server.subscriptions().size());
	}

	@Test
	public void savesWithAlertsThroughTheSubscription() {
		AppDriver.pointAtServer().config("NOTIFICATIONS_ENABLED", "true");
		// the device got its push token before (alerts come as pushes); Firebase does not run here
		com.lorranix.android.util.ProjectUtil.putSharedString(AppDriver.app(), "device_token", "device-token-1");
		HomeActivity home = AppDriver.home();
		StubServer server = AppDriver.server;
		Favorites.signIn(home);
		Favorites.keepTicket(home);
		Activity list = Favorites.homesNearMe(home);

		list.findViewById(R.id.saveButton).performClick();
		Activity save = AppDriver.follow(list, a -> a instanceof SaveSearchActivity);
		// Only weekly is clicked, yet the expected flags are daily on, weekly on and instant off,
		// so daily starts checked and weekly starts unchecked on this screen; email is on and push
		// is off.
		save.findViewById(R.id.weeklyCheckBox).performClick();
		Favorites.saveAs(save, "Downtown weekly");
		assertEquals("Alerts saved for Downtown weekly", Favorites.answer(save));
		Favorites.ok();
		Map<String, Object> sub = server.subscriptions().get(server.subscriptions().size() - 1);
		assertEquals("saved_search", sub.get("notification_type"));
		assertEquals(Arrays.asList(true, true, false, true, false), Arrays.asList(sub.get("frequency_daily"), sub.get("frequency_weekly"),
				sub.get("frequency_instant"), sub.get("email"), sub.get("push")));
		assertTrue(server.savedItems().toString(), server.savedItems().contains("S:Downtown weekly"));

		Activity detail = Favorites.openRow(list, 0);
		detail.findViewById(R.id.saveButton).performClick();
		Activity saveProperty = AppDriver.follow(detail, a -> a instanceof SavePropertyActivity);
		// Only open house is clicked, and the method list reads price_change then open_house, so
		// price change is already on and comes first in what the screen sends.
		saveProperty.findViewById(R.id.openHouseCheckBox).performClick();
		Favorites.saveAs(saveProperty, "Oak St ranch");
		assertEquals("Alerts saved for Oak St ranch", Favorites.answer(saveProperty));
		// No ok() follows this alert; the test ends with it still showing.
		sub = server.subscriptions().get(server.subscriptions().size() - 1);
		assertEquals("saved_property", sub.get("notification_type"));
		assertEquals(Arrays.asList("price_change", "open_house"), sub.get("notification_method"));
		assertTrue(server.savedItems().toString(), server.savedItems().contains("P:Oak St ranch"));
	}
}
