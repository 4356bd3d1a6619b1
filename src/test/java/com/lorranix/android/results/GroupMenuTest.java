/*
 * Walks from the home screen's third pager page to the area statistics menu for Springfield and
 * checks its single list, where each group's header row is followed by that group's pages. The
 * city is chosen through an IndexedList picker, which leads back to a new NeighborhoodSearch
 * showing the city. open taps a page row and follows to the web view. It then downloads the last
 * URL that view loaded straight from the server and returns the first h1 element, which the test
 * compares with the page each row should load.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.R;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.search.IndexedList;
import com.lorranix.android.search.NeighborhoodSearch;
import com.lorranix.android.search.SAWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The area statistics menu, from the home screen's area statistics item for a chosen city. */
@RunWith(RobolectricTestRunner.class)
public class GroupMenuTest {

    /** Taps the row of a list that shows the text. */
    static void tapRow(ListView list, String text) {
        // Each row is built afresh from the adapter instead of read from the list's children, so
        // rows scrolled off screen can still be found.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppDriver.texts(row).contains(text)) {
                // The freshly built row is passed along, and listeners receive position i and id
                // i.
                list.performItemClick(row, i, i);
                return;
            }
        }
        // On failure the message lists the texts the list shows, so the missing row can be
        // compared with what was there.
        throw new AssertionError("no " + text + " in " + AppDriver.texts(list));
    }

    @Test
    public void statsMenuOpensItsGroupsAndTheirPagesForTheArea() throws Exception {
        HomeActivity home = AppDriver.home();
        ((ViewPager) home.findViewById(R.id.viewflow)).setCurrentItem(2);
        // Page index 2 of the home pager holds Area Statistics; idle lets the page change take
        // effect before the tap looks for the item.
        AppDriver.idle();
        AppDriver.tapMenuItem(home, "Area Statistics");
        // The area screen is ready when its city field reads Select, before any city is picked.
        Activity area = AppDriver.follow(home, a -> a instanceof NeighborhoodSearch
                && "Select".contentEquals(((android.widget.TextView) a.findViewById(Ids.citySpinner)).getText()));
        area.findViewById(Ids.citySpinner).performClick();
        Activity cities = AppDriver.follow(area, a -> a instanceof IndexedList);
        tapRow((ListView) cities.findViewById(Ids.ListView01), "Springfield");
        // Picking a city starts a new NeighborhoodSearch, distinct from area, that shows the
        // chosen city.
        Activity chosen = AppDriver.follow(cities, a -> a instanceof NeighborhoodSearch && a != area
                && "Springfield".contentEquals(((android.widget.TextView) a.findViewById(Ids.citySpinner)).getText()));
        chosen.findViewById(Ids.submit).performClick();

        // one list: each group's header row, then its pages
        Activity stats = AppDriver.follow(chosen, a -> a instanceof GroupMenu);
        ListView menu = (ListView) stats.findViewById(Ids.listView);
        // Ten rows in all, group headers and their pages together; the Area Schools header sits at
        // index 6.
        assertEquals(10, menu.getAdapter().getCount());
        assertEquals("Area Overview", ((com.lorranix.android.xml.MenuItem) menu.getAdapter().getItem(0)).getName());
        assertEquals("Area Schools", ((com.lorranix.android.xml.MenuItem) menu.getAdapter().getItem(6)).getName());

        // The headings name the city, and for High Schools the level, so each row is shown to load
        // its own page for the chosen area.
        assertEquals("<h1>Population statistics for Springfield, IL</h1>", open(stats, "Population"));
        assertEquals("<h1>Schools near Springfield, IL (High)</h1>", open(stats, "High Schools"));

        // a group's header row is no page: it opens nothing
        tapRow(menu, "Area Schools");
        AppDriver.idle();
        // A header tap must start nothing, so no started activity is recorded.
        assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
    }

    /** Taps a page of the menu; returns the heading of the page its web view loads from the server. */
    static String open(Activity menu, String name) throws Exception {
        tapRow((ListView) menu.findViewById(Ids.listView), name);
        Activity web = AppDriver.follow(menu, a -> a instanceof SAWebView);
        // The web view's title extra is the city and state with no space between them.
        assertEquals("Springfield,IL", web.getIntent().getStringExtra("title"));
        // The WebView is taken as the first child of the content frame.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.startsWith(AppDriver.server.baseUrl()));
        // The page is fetched again over a plain URL stream and the h1 is cut from its opening tag
        // through the closing one; for "<p>x</p><h1>A</h1>" the start is 8 and the end 13 + 5 =
        // 18, giving "<h1>A</h1>".
        try (InputStream in = new URL(url).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return html.substring(html.indexOf("<h1>"), html.indexOf("</h1>") + 5);
        }
    }
}
