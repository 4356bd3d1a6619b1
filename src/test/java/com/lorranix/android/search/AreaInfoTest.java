/*
 * Robolectric tests drive the neighborhood-info flow from the home menu through the
 * NeighborhoodSearch form, the IndexedList pickers and the SAWebView page. They check the form's
 * validation dialog, a zip-only lookup and a state-then-city lookup by reading the page the web
 * view loaded from the test server. A second test checks that Address.toURLString keeps an "&"
 * inside a value. The helpers wait for a form whose filters are loaded, click a list row by its
 * label, and fetch a loaded page.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.xml.Address;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AreaInfoTest {

    @Test
    public void stateAndCityPickedFromIndexedListsOpenTheAreaPage() throws Exception {
        HomeActivity home = AppDriver.home();
        AppDriver.tapMenuItem(home, "Neighborhood Info");
        // The form's filters load after it opens, so follow waits for a NeighborhoodSearch that
        // ready accepts before any view is clicked.
        Activity form = AppDriver.follow(home, a -> a instanceof NeighborhoodSearch && ready(a));

        // GPS while the host has no fix: the form loads its filters again
        form.findViewById(AppResources.Ids.GPSLocator).performClick();
        // The GPS click reloads the filters, so the wait repeats and also requires
        // SplashSearch.searchInProgress to be false.
        AppDriver.follow(form, a -> a instanceof NeighborhoodSearch && ready(a) && !SplashSearch.searchInProgress);

        form.findViewById(AppResources.Ids.submit).performClick();
        AppDriver.idle();
        // Submitting with no city and no zip raises the dialog, which is read as the most recent
        // one shown.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please select City or enter zip.", String.valueOf(shadowOf(error).getMessage()));
        error.dismiss();

        // a zip alone, the city left at "Select": the area page of that zip
        EditText zip = form.findViewById(AppResources.Ids.ZipEntry);
        zip.setText("53705");
        form.findViewById(AppResources.Ids.submit).performClick();
        assertTrue(html(AppDriver.follow(form, a -> a instanceof SAWebView)).contains("<h1>About zip 53705</h1>"));
        // Clearing the zip makes the later submit go by the picked state and city.
        zip.setText("");

        // another state: its cities are loaded for the city list
        form.findViewById(AppResources.Ids.stateSpinner).performClick();
        Activity states = AppDriver.follow(form, a -> a instanceof IndexedList);
        pick(states, "Wisconsin");
        // Each pick returns to a new form activity, so form is reassigned and the earlier one is
        // no longer used.
        form = AppDriver.follow(states, a -> a instanceof NeighborhoodSearch && ready(a));
        form.findViewById(AppResources.Ids.citySpinner).performClick();
        Activity cities = AppDriver.follow(form, a -> a instanceof IndexedList);
        assertEquals(List.of("Madison"), AppDriver.texts(cities.findViewById(AppResources.Ids.ListView01)));
        pick(cities, "Madison");
        form = AppDriver.follow(cities, a -> a instanceof NeighborhoodSearch && ready(a));

        form.findViewById(AppResources.Ids.submit).performClick();
        String html = html(AppDriver.follow(form, a -> a instanceof SAWebView));
        assertTrue(html, html.contains("<h1>About Madison, WI</h1>"));
    }

    /** The area pages' query keeps each address value whole, an intersection's "&" among them. */
    @Test
    public void theAreaQueryKeepsAddressValuesWhole() {
        Address place = new Address();
        place.setStreet("5th Ave & Main St");
        place.setCity("Springfield");
        // Uri decodes the query, so an unescaped "&" would cut the address to "5th Ave " and turn
        // the rest into a separate key.
        Uri query = Uri.parse("http://127.0.0.1/Wiki.jsp?" + place.toURLString());
        assertEquals("5th Ave & Main St", query.getQueryParameter("address"));
        assertEquals("Springfield", query.getQueryParameter("city"));
    }

    /** The page the area screen's web view loads from the server. */
    private static String html(Activity page) throws Exception {
        // The web view is taken as the first child of the content frame, and the cast fails if the
        // layout puts something else there.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL is checked before it is fetched, so a wrong page fails with the URL as the
        // message.
        assertTrue(url, url.startsWith(AppDriver.server.baseUrl() + "Wiki.jsp"));
        // The shadow web view only records the URL, so the page is fetched again to get its HTML.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static boolean ready(Activity form) {
        TextView state = form.findViewById(AppResources.Ids.stateSpinner);
        return state != null && state.hasOnClickListeners(); // set once the form's filters are loaded
    }

    private static void pick(Activity list, String label) {
        ListView rows = list.findViewById(AppResources.Ids.ListView01);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Items are compared with equals, so the adapter must hold the label strings
            // themselves.
            if (label.equals(rows.getAdapter().getItem(i))) {
                View row = rows.getAdapter().getView(i, null, rows);
                // The row view is built with no view to reuse, and the position is passed as both
                // position and id.
                rows.performItemClick(row, i, i);
                return;
            }
        }
        // The error lists the row texts that were found.
        throw new AssertionError("no " + label + " in " + AppDriver.texts(rows));
    }
}
