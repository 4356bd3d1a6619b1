/*
 * Exercises the list that Home's My Favorites opens, with a property and a search seeded on the
 * server beforehand. favorites, row and tap are shared with EditSavedTest. favorites turns Home's
 * menu pager to its second page and waits until the expandable list has entries, and row finds a
 * row by the type of the object in its view tag. tap clicks a row through the list, so the list's
 * own item handler runs. The test opens the property, reruns the search and deletes the property
 * from the long-press menu, then signs in as a second account and expects the no-saves alert.
 */
package com.lorranix.android.fav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.R;
import com.lorranix.android.results.SearchResultsListActivity;
import com.lorranix.android.results.enhancedui.SearchResultsActivity;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.SavedProperty;
import com.lorranix.android.xml.SavedSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.shadows.ShadowTabHosting;
import stubserver.StubServer;

/** The saved items list from home's "My Favorites": open a property, run a search, delete after confirming. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowTabHosting.class, ShadowTabHosting.Host.class, ShadowTabHosting.Spec.class, ShadowTabHosting.Sandbox.class })
public class SavedListTest {

	/** Home's second page of the menu -> "My Favorites". */
	static Activity favorites(HomeActivity home) {
		((ViewPager) home.findViewById(R.id.viewflow)).setCurrentItem(1);
		// Lets the pager settle so the second page's menu items exist before the tap.
		AppDriver.idle();
		AppDriver.tapMenuItem(home, "My Favorites");
		// Waiting for a non-empty list keeps callers from reading rows before the server's items
		// arrive.
		return AppDriver.follow(home, a -> a instanceof SavedItemsActivity && ((ExpandableListView) a.findViewById(R.id.favList)).getCount() > 0);
	}

	/** The row view of the list showing a saved item of that type, as the list lays it out. */
	static View row(Activity saved, Class<?> type) {
		ExpandableListView list = saved.findViewById(R.id.favList);
		// Only the list's current child views are scanned, so an item that is not laid out is not
		// found.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (type.isInstance(list.getChildAt(i).getTag())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " row in " + AppDriver.describe(saved));
	}

	static void tap(Activity saved, View row) {
		ExpandableListView list = saved.findViewById(R.id.favList);
		// The flat position is looked up from the view, and that position's id is passed, so the
		// click reports what a real tap would.
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
	}

	@Test
	public void opensRunsAndDeletesSavedItems() throws Exception {
		AppDriver.pointAtServer().config("NOTIFICATIONS_ENABLED", "false");
		HomeActivity home = AppDriver.home();
		StubServer server = AppDriver.server;
		Favorites.signIn(home);
		Favorites.savedBefore(ProjectUtil.getGuid(home), "Oak St ranch", "P1001", "Westside", "62704");

		Activity saved = favorites(home);
		String shown = AppDriver.texts(saved.getWindow().getDecorView()).toString();
		// The 12 Oak St text is not part of the saved name, so it has to come from the property's
		// listing data.
		assertTrue(shown, shown.contains("Oak St ranch") && shown.contains("Westside") && shown.contains("12 Oak St"));

		// a saved property opens its detail
		tap(saved, row(saved, SavedProperty.class));
		Activity detail = AppDriver.follow(saved, a -> a != saved);
		assertTrue(AppDriver.describe(detail), AppDriver.texts(detail.getWindow().getDecorView()).contains("12 Oak St"));
		// Finishing the detail screen hands control back to the saved list for the next tap.
		detail.finish();

		// a saved search runs again
		tap(saved, row(saved, SavedSearch.class));
		Activity results = AppDriver.follow(saved, a -> a instanceof SearchResultsActivity
				&& ((TabActivity) a).getCurrentActivity() instanceof SearchResultsListActivity);
		Activity list = ((TabActivity) results).getCurrentActivity();
		String found = AppDriver.texts(list.findViewById(R.id.searchList)).toString();
		// The rerun is savedBefore's 62704 zip search, whose results include 7 Maple Ct but not
		// the 12 Oak St listing.
		assertTrue(found, found.contains("7 Maple Ct") && !found.contains("12 Oak St"));
		results.finish();

		// long press -> Delete: the server forgets it, the list drops it
		row(saved, SavedProperty.class).performLongClick();
		// The long press shows a list dialog whose first entry must be Delete, and clicking
		// position 0 chooses it.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		assertEquals(saved.getString(R.string.delete), items.getAdapter().getItem(0).toString());
		items.performItemClick(null, 0, 0);
		assertEquals("\"Oak St ranch\" was deleted.", Favorites.answer(saved));
		Favorites.ok();
		assertFalse(server.savedItems().toString(), server.savedItems().contains("P:Oak St ranch"));
		// The looper runs before the list is read so that the removal has been applied to the
		// rows.
		AppDriver.idle();
		shown = AppDriver.texts(saved.getWindow().getDecorView()).toString();
		assertTrue(shown, !shown.contains("Oak St ranch") && shown.contains("Westside"));

		// another account signed in on the same device has none of them
		saved.finish();
		// The second account has no saved items, so tapping My Favorites raises an alert instead
		// of opening the list.
		Favorites.signIn(home, "pro@lorranix.test", "propass1");
		AppDriver.tapMenuItem(home, "My Favorites");
		assertEquals(home.getString(R.string.no_saves_error), Favorites.answer(home));
	}
}
