/*
 * Collects the UI and network steps that the saved-items tests repeat, all run through AppDriver
 * and its stub server. Sign-in goes from Home's menu to the login screen, types the credentials,
 * then uses answer and ok to clear the result alert, so later steps start from Home with no dialog
 * up. answer and ok act on Robolectric's latest dialog, so they must follow straight after the
 * action that raises the alert. savedBefore skips the UI and calls the server's actions over HTTP
 * in the session held in DataProvider.jsessionId, under the given guid.
 */
package com.lorranix.android.fav;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.R;
import com.lorranix.android.login.LoginActivity;
import com.lorranix.android.results.SearchResultsListActivity;
import com.lorranix.android.results.enhancedui.SearchResultsActivity;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.shadows.ShadowDialog;

/** Steps the saved-items tests share: signing in, the results of a search, the app's alerts, saved items on the server. */
final class Favorites {

	private Favorites() {
	}

	/** Home's "Sign In" with the server's consumer account. */
	static void signIn(HomeActivity home) {
		signIn(home, "demo@lorranix.test", "secret1");
	}

	static void signIn(HomeActivity home, String email, String password) {
		AppDriver.tapMenuItem(home, "Sign In");
		Activity login = AppDriver.follow(home, a -> a instanceof LoginActivity);
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
		// The login alert is awaited only so it can be dismissed; its text is not checked here.
		answer(login);
		ok();
		// Returns once the login screen is finishing, leaving the caller on Home.
		AppDriver.follow(login, a -> login.isFinishing());
	}

	/** The ticket of that sign-in, kept as the app's sign-in deep link keeps it (alerts are sent with it). */
	static void keepTicket(HomeActivity home) {
		com.lorranix.android.util.ProjectUtil.putSharedString(home, "tgt", AppDriver.server.ticketFor("demo@lorranix.test"));
	}

	/** Home -> "Homes Near Me" downtown -> the list tab of the results. */
	static SearchResultsListActivity homesNearMe(HomeActivity home) {
		// A fixed host location makes the near-me search land on the same downtown results every
		// time.
		AppDriver.hostLocation(39.8012, -89.6436);
		AppDriver.tapMenuItem(home, "Homes Near Me");
		// The results screen hosts tabs, and waiting for the list tab to be current avoids reading
		// a tab that does not exist yet.
		Activity screen = AppDriver.follow(home, a -> a instanceof SearchResultsActivity
				&& ((TabActivity) a).getCurrentActivity() instanceof SearchResultsListActivity);
		return (SearchResultsListActivity) ((TabActivity) screen).getCurrentActivity();
	}

	/** Taps a row of the results list and returns the detail screen. */
	static Activity openRow(Activity list, int row) {
		ListView view = list.findViewById(R.id.searchList);
		// The row view is built through the adapter and passed with its index as both position and
		// id, which is what the list's click listener receives.
		view.performItemClick(view.getAdapter().getView(row, null, view), row, row);
		// Any new activity other than the list or the results host is taken as the detail screen.
		return AppDriver.follow(list, a -> a != list && !(a instanceof SearchResultsActivity));
	}

	/** The name field of a save screen: "Edit Name", the new text, then Save. */
	static void saveAs(Activity save, String name) {
		save.findViewById(R.id.editSaveName).performClick();
		((EditText) save.findViewById(R.id.saveNameEdit)).setText(name);
		save.findViewById(R.id.buttonSave).performClick();
	}

	/** Waits for the app's alert (past any progress dialog) and returns its message. */
	static String answer(Activity screen) {
		// ProgressDialog is a subclass of AlertDialog, so it is excluded here; without that, the
		// wait could stop on the spinner and return its message.
		AppDriver.follow(screen, a -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	/** Presses the one button the alert shows. */
	static void ok() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Buttons are tried in the order positive, neutral, negative, and the first visible one is
		// pressed; if none is visible, nothing is pressed.
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
			Button b = dialog.getButton(which);
			if (b != null && b.getVisibility() == View.VISIBLE) {
				AppDriver.press(dialog, which);
				return;
			}
		}
	}

	/** Saved items the signed-in user made before, on the server: a property and a search, in the device's session. */
	static void savedBefore(String guid, String property, String propId, String search, String zip) throws Exception {
		// The %s slot is filled with each action name, and the session id goes into the path as
		// ;jsessionid= so the items land in the app's own session.
		String base = AppDriver.server.baseUrl() + "%s.action;jsessionid=" + com.lorranix.android.api.DataProvider.jsessionId + "?guid=" + guid;
		get(String.format(base, "SaveListing") + "&propId=" + propId + "&name=" + enc(property));
		get(String.format(base, "ZipSearch") + "&zip=" + zip);
		get(String.format(base, "SaveSearch") + "&name=" + enc(search));
	}

	/**
	 * The whole body is read so each request has been served before the next one starts; callers
	 * ignore the returned connection.
	 */
	private static URLConnection get(String url) throws Exception {
		URLConnection c = new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			in.readAllBytes();
		}
		return c;
	}

	/**
	 * Item names contain spaces, so they are URL-encoded as UTF-8 before going into the query.
	 */
	private static String enc(String s) {
		return java.net.URLEncoder.encode(s, java.nio.charset.StandardCharsets.UTF_8);
	}
}
