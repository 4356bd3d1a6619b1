/*
 * Drives the saved-items list end to end with a property and a search seeded on the stub server.
 * The test opens each row's edit screen, renames the item, turns its alerts on and saves it. It
 * then checks the subscription the server received, the server's saved names, the resumed list and
 * a freshly opened list. renameWithAlerts is the shared step for both item types and reads the
 * last entry of the server's subscription list, so it needs each save to append exactly one
 * subscription. edit and SavedListTest.row find the row and its button by walking views rather
 * than by ids.
 */
package com.lorranix.android.fav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.R;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.SavedProperty;
import com.lorranix.android.xml.SavedSearch;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** A saved property and a saved search renamed and given alerts from the saved list; both kept. */
@RunWith(RobolectricTestRunner.class)
public class EditSavedTest {

	/** The row's edit button. */
	static void edit(View row) {
		// The row is cast to a ViewGroup and scanned in child order, and the first Button child is
		// taken as the edit control. If a row had another button ahead of it, that button would be
		// clicked instead.
		ViewGroup group = (ViewGroup) row;
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof Button) {
				group.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no edit button");
	}

	/** Renames the item, turns its alerts on with weekly added, saves, and returns the subscription sent. */
	static Map<String, Object> renameWithAlerts(Activity saved, Class<? extends Activity> screen, String name) {
		StubServer server = AppDriver.server;
		Activity editor = AppDriver.follow(saved, screen::isInstance);
		// These clicks toggle, so they expect the alert switch and the weekly box to start off; if
		// either started on, the click would turn it off.
		editor.findViewById(R.id.notification_on_off).performClick();
		editor.findViewById(R.id.weeklyCheckBox).performClick();
		Favorites.saveAs(editor, name);
		assertEquals("Alerts saved for " + name, Favorites.answer(editor));
		Favorites.ok();
		AppDriver.follow(editor, a -> editor.isFinishing());
		return server.subscriptions().get(server.subscriptions().size() - 1);
	}

	@Test
	public void keepsTheNewNamesAndAlerts() throws Exception {
		AppDriver.pointAtServer().config("NOTIFICATIONS_ENABLED", "true");
		// the device got its push token before (alerts come as pushes); Firebase does not run here
		ProjectUtil.putSharedString(AppDriver.app(), "device_token", "device-token-1");
		HomeActivity home = AppDriver.home();
		StubServer server = AppDriver.server;
		Favorites.signIn(home);
		Favorites.keepTicket(home);
		Favorites.savedBefore(ProjectUtil.getGuid(home), "Oak St ranch", "P1001", "Westside", "62704");
		Activity saved = SavedListTest.favorites(home);

		edit(SavedListTest.row(saved, SavedProperty.class));
		Map<String, Object> sub = renameWithAlerts(saved, EditSavedPropertyActivity.class, "Oak St favorite");
		assertEquals("saved_property", sub.get("notification_type"));
		// For the property the email flag must be on as well; the search check below does not look
		// at it.
		assertEquals(List.of(true, true, true), List.of(sub.get("active"), sub.get("frequency_weekly"), sub.get("email")));

		edit(SavedListTest.row(saved, SavedSearch.class));
		sub = renameWithAlerts(saved, EditSaveSearchActivity.class, "Westside weekly");
		// The search's subscription carries its previous name, which is the name savedBefore gave
		// it.
		assertEquals("Westside", sub.get("old_subscription_name"));
		assertEquals(List.of(true, true), List.of(sub.get("active"), sub.get("frequency_weekly")));

		List<String> items = server.savedItems();
		assertTrue(items.toString(), items.containsAll(List.of("P:Oak St favorite", "S:Westside weekly")));
		// The old names must be gone, so a rename that adds a new item beside the old one fails
		// here.
		assertFalse(items.toString(), items.contains("P:Oak St ranch") || items.contains("S:Westside"));
		// onResume is called by hand because the test never leaves the list through the platform,
		// and the list must show the new names once resumed.
		new android.app.Instrumentation().callActivityOnResume(saved); // back on the list, as the platform resumes it
		AppDriver.idle();
		String shown = AppDriver.texts(saved.getWindow().getDecorView()).toString();
		assertTrue(shown, shown.contains("Oak St favorite") && shown.contains("Westside weekly"));

		// opened again, the list shows what the server kept, with the alerts on
		saved.finish();
		Activity again = SavedListTest.favorites(home);
		shown = AppDriver.texts(again.getWindow().getDecorView()).toString();
		assertTrue(shown, shown.contains("Oak St favorite") && shown.contains("Westside weekly") && !shown.contains("Oak St ranch"));
		edit(SavedListTest.row(again, SavedProperty.class));
		Activity editor = AppDriver.follow(again, EditSavedPropertyActivity.class::isInstance);
		// A checked weekly box on reopening shows that the alert setting, not just the name, comes
		// back from the server.
		assertTrue(((android.widget.CheckBox) editor.findViewById(R.id.weeklyCheckBox)).isChecked());
	}
}
