/*
 * Drives the office and agent search. The form checks its input, and its results page ten rows at
 * a time, with a next-page button that appends rows. A sort choice asks the server again from the
 * first row. A search with a single hit skips the list and opens that agent's page. names reads
 * the shown rows in order, and the tests compare those lists page by page.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.shadows.ShadowTabHosting;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.results.OfficeAgentSearchResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTabHosting.Host.class, ShadowTabHosting.Spec.class})
public class OfficeAgentSearchTest {

    /** The names the result rows show, in order. */
    private static List<String> names(Activity results) {
        List<String> out = new ArrayList<>();
        ListView list = results.findViewById(AppResources.Ids.resultList);
        // Footer views counted by the adapter are left out, so only result rows are read. A screen
        // without the list gives an empty list.
        for (int i = 0; list != null && i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(AppResources.Ids.title1)).getText().toString());
        }
        return out;
    }

    @Test
    public void findsAgentsPagesSortsAndOpensASingleHit() {
        HomeActivity home = AppDriver.home();
        AppDriver.tapMenuItem(home, "Find an Office");
        Activity offices = AppDriver.follow(home, a -> a instanceof DynamicOfficeAgentSearch);
        // The Find an Office item opens the form on its OFFICE tab.
        assertEquals("OFFICE", ((android.widget.TabHost) offices.findViewById(AppResources.Ids.tabhost1)).getCurrentTabTag());
        AppDriver.tapMenuItem(home, "Find an Office or Agent");
        // The second menu item opens a new instance, told apart from the first by identity.
        Activity form = AppDriver.follow(home, a -> a instanceof DynamicOfficeAgentSearch && a != offices);
        View tab = form.findViewById(AppResources.Ids.tab1);

        // nothing entered: the form asks for a name or an address
        tab.findViewById(AppResources.Ids.agentSearch).performClick();
        AppDriver.idle();
        assertEquals(form.getString(AppResources.Strings.enter_first_name_last_or_address),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ((EditText) tab.findViewById(AppResources.Ids.addressField)).setText("Springfield, IL");
        tab.findViewById(AppResources.Ids.agentSearch).performClick();
        Activity results = AppDriver.follow(form, a -> a instanceof OfficeAgentSearchResult && !names(a).isEmpty());
        List<String> first = names(results);
        // The first page holds ten rows; Jordan Blake comes only on the next page.
        assertEquals(10, first.size());
        assertTrue(first.toString(), first.contains("Pat Morgan") && !first.contains("Jordan Blake"));

        // the next page joins the list
        Activity shown = results;
        results.findViewById(AppResources.Ids.nextPageButton).performClick();
        AppDriver.follow(results, a -> names(shown).size() > 10);
        List<String> all = names(results);
        assertEquals(first, all.subList(0, 10));
        // The next-page button is gone, so all the results fit on these two pages.
        assertEquals(View.GONE, results.findViewById(AppResources.Ids.nextPageButton).getVisibility());

        // sorting by last name, descending, asks the server again from the first row
        shadowOf(results).clickMenuItem(3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The reload counts as seen once the top row is no longer Pat Morgan.
        AppDriver.follow(results, a -> !names(shown).get(0).equals("Pat Morgan"));
        List<String> sorted = names(results);
        List<String> expected = new ArrayList<>(all);
        // Everything after the first space is the last name, and y is compared with x for
        // descending order, so "Pat Morgan" sorts under "Morgan".
        expected.sort((x, y) -> y.substring(y.indexOf(' ') + 1).compareTo(x.substring(x.indexOf(' ') + 1)));
        assertEquals(expected.subList(0, 10), sorted);
        // the sorted list's next page follows on from its first rows
        results.findViewById(AppResources.Ids.nextPageButton).performClick();
        AppDriver.follow(results, a -> names(shown).size() > 10);
        // After the next page, the rows are the same names as before, all in sorted order.
        assertEquals(expected, names(results));

        // a single hit opens that agent's page
        ((EditText) tab.findViewById(AppResources.Ids.lName)).setText("Morgan");
        tab.findViewById(AppResources.Ids.agentSearch).performClick();
        // The agent's page is the activity whose intent carries a url extra, and that url must end
        // with agent A1's page.
        Activity page = AppDriver.follow(form, a -> a.getIntent().getStringExtra("url") != null);
        assertTrue(page.getIntent().getStringExtra("url"), page.getIntent().getStringExtra("url").endsWith("Agent.jsp?agentId=A1"));
    }
}
