/*
 * Drives the search screens for the tests: it picks a spinner option in a labelled filter row, and
 * it runs the app until the results screen opens, then fetches the page handed to that screen. A
 * missing row, option or results screen ends the test with an AssertionError.
 */
package com.lorranix.android.search;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorranix.android.AppDriver;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.util.AppCache;

/** Steps the search tests share. */
final class SearchSteps {

    private SearchSteps() {
    }

    /** Selects the option of that label in the filter row of that name. */
    static void filter(Activity form, String name, String label) {
        // Every child must be a TableRow with the label TextView first and the Spinner second; any
        // other child throws a ClassCastException instead of the AssertionError below.
        TableLayout rows = form.findViewById(AppResources.Ids.filterssegment);
        for (int r = 0; r < rows.getChildCount(); r++) {
            TableRow row = (TableRow) rows.getChildAt(r);
            // Names must match exactly, and a matching row without the option doesn't stop the
            // search of later rows.
            if (name.equals(((TextView) row.getChildAt(0)).getText().toString())) {
                Spinner spinner = (Spinner) row.getChildAt(1);
                for (int i = 0; i < spinner.getCount(); i++) {
                    if (spinner.getAdapter().getItem(i).toString().equals(label)) {
                        spinner.setSelection(i);
                        AppDriver.idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no " + name + " " + label + " on " + AppDriver.describe(form));
    }

    /**
     * Runs the looper until the app opens its results screen (action CombinedResultScreen) and
     * returns the page AddressValidateAndSearch hands to it (the server's answer to the search).
     */
    static SearchPage awaitResults() {
        // The 30-second limit is real time from System.currentTimeMillis, separate from whatever
        // clock AppDriver.idleFor advances.
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            AppDriver.idleFor(50);
            Intent next = shadowOf(AppDriver.app()).peekNextStartedActivity();
            if (next != null && "CombinedResultScreen".equals(next.getAction())) {
                // Peeking leaves the results intent queued, and its "chacheParam" extra is the
                // AppCache key of the page.
                return (SearchPage) AppCache.getInstance().get(next.getStringExtra("chacheParam"));
            }
            if (next != null) {
                // Any other started screen is taken off the queue and started, so a chain of
                // intermediate screens runs until the results screen opens.
                AppDriver.start(shadowOf(AppDriver.app()).getNextStartedActivity());
            }
        }
        throw new AssertionError("no results screen opened");
    }
}
