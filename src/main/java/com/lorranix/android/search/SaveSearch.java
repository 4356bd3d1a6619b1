/*
 * Opens a non-cancelable dialog that asks for a name. On OK it runs the save inside a SplashSearch
 * whose runSearch fills statusMessage from the session, and onSearchSuccess then shows the outcome
 * in a dialog and closes the screen. The only text filled in beforehand comes from the static
 * pendingListing, which setPending has to set before this screen starts. Cancel closes the screen
 * without saving.
 */
package com.lorranix.android.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.lorranix.android.BaseActivity;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.config.AppResources.Strings;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.util.ProjectUtil;

/**
 * The older save screen of the results screens: asks for a name, then saves the listing whose URL
 * is in "saveid" ("savetype" 0) or the session's current search ("savetype" 1), and shows the
 * server's answer.
 */
public class SaveSearch extends BaseActivity {

	/**
	 * Static, so it can be set before the activity exists. Nothing here clears it, so it keeps the
	 * last listing that was handed over.
	 */
	private static ListingNode pendingListing;
	/**
	 * Written in runSearch and read in onSearchSuccess. A null or empty value falls through to the
	 * other messages.
	 */
	private String statusMessage;

	/**
	 * Hands over what is saved before the screen starts: the listing for "savetype" 0 (its address
	 * is the default name); a search is saved from the session, so the page is not kept.
	 */
	public static void setPending(SearchPage searchPage, ListingNode listing) {
		pendingListing = listing;
	}

	@Override
	protected void initScreen() {
		// A missing extra defaults to 1, so the session's current search is saved unless the
		// caller passes 0.
		final int saveType = getIntent().getIntExtra("savetype", 1);
		final EditText nameField = new EditText(this);
		// Only a listing save gets a name filled in beforehand. A search save, or a listing save
		// with nothing pending, starts with an empty field.
		if (saveType == 0 && pendingListing != null) {
			nameField.setText(pendingListing.formatAddress());
		}

		new AlertDialog.Builder(this)
				.setTitle(getString(Strings.save_search))
				.setView(nameField)
				.setCancelable(false)
				.setPositiveButton(getString(Strings.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = ProjectUtil.getTrimmedText(nameField);
						// An empty name does not save; it shows the no_savename_error message
						// instead.
						if (name.length() == 0) {
							showErrorMessage(getString(Strings.no_savename_error), true);
						} else {
							save(saveType, name);
						}
					}
				})
				.setNegativeButton(getString(Strings.cancel_str), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
	}

	private void save(final int saveType, final String name) {
		BrandTheme theme = DataProvider.getBrandTheme();
		// Without a brand theme, an empty brand code is sent with the save.
		final String brandCode = theme != null ? theme.getBrandCode() : "";

		new SplashSearch(this) {
			@Override
			protected void runSearch() {
				if (saveType == 0) {
					// The listing is picked by the saveid extra, which is read only when the save
					// runs.
					statusMessage = session.saveListing(getIntent().getStringExtra("saveid"), name, brandCode);
				} else {
					statusMessage = session.saveSearch(name, brandCode);
				}
			}

			@Override
			protected void onSearchSuccess() {
				String message = statusMessage;
				// Messages are tried in this order: the session's answer, then DataProvider's
				// error message, then the generic problem_save_search text. For example, a null
				// answer with no provider error shows problem_save_search.
				if (message == null || message.length() == 0) {
					message = DataProvider.getErrorMessage();
				}
				if (message == null || message.length() == 0) {
					message = getString(Strings.problem_save_search);
				}
				// Success, failure and fallback all end the same way: a dialog titled save_search,
				// after which the screen finishes.
				showDialogAndFinish(getString(Strings.save_search), message, true);
			}
		}.startSearch();
	}
}
