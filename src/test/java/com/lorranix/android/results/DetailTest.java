/*
 * Reaches listing detail screens by running a zip search from the home menu and tapping a row of
 * its results, then checks the two detail layouts picked by the server's DETAIL_SCREEN_TEMPLATE
 * setting. The static helpers are shared with other tests. openResult and openFirstResult do the
 * navigation, text reads a trimmed TextView, withText searches depth-first for a view whose text
 * starts with a prefix, and tapText clicks that view or its nearest clickable ancestor. Each test
 * steps between listings, sends an open house to the calendar, and opens the photo screen at a
 * chosen photo.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.results.details.ResultDetailV2;
import com.lorranix.android.search.ZipSearch;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A listing's detail screen, reached from a zip search's results list. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    /** Home -> "Zip Code Search" -> the zip -> the results list -> taps its first row. */
    static Activity openFirstResult(String zip) {
        return openResult(zip, 0);
    }

    /** Home -> "Zip Code Search" -> the zip -> the results list -> taps that row. */
    static Activity openResult(String zip, int row) {
        HomeActivity home = AppDriver.home();
        AppDriver.tapMenuItem(home, "Zip Code Search");
        Activity search = AppDriver.follow(home, a -> a instanceof ZipSearch);
        ((EditText) search.findViewById(Ids.SearchZip)).setText(zip);
        search.findViewById(Ids.SubmitButton).performClick();
        // The wait needs a results list with more than one row, so a zip with a single result
        // never satisfies it.
        Activity results = AppDriver.follow(search, a -> a instanceof SearchResults
                && a.findViewById(Ids.ResultList) != null && ((ListView) a.findViewById(Ids.ResultList)).getCount() > 1);
        ListView list = (ListView) results.findViewById(Ids.ResultList);
        // The row index serves as both position and id; getChildAt counts only attached children,
        // so the row must be among those laid out.
        list.performItemClick(list.getChildAt(row), row, row);
        // Whatever activity comes next after the results screen is taken to be the detail screen.
        return AppDriver.follow(results, a -> a != results);
    }

    static String text(Activity activity, int id) {
        // Trimmed so surrounding whitespace in a field does not affect the equality checks.
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    /** The first view under root showing a text that starts with prefix. */
    static View withText(View root, String prefix) {
        // The view itself is tested before its children, and children in order, so the result is
        // the first match in a pre-order walk; "Comparable homes (3)" would match the prefix
        // "Comparable homes".
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) {
            return root;
        }
        // The loop condition also guards the cast: a view that is not a group runs zero iterations
        // and falls through to null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), prefix);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps what the user sees as the text: the view itself or the nearest tappable parent. */
    static void tapText(Activity activity, String prefix) {
        View view = withText(activity.getWindow().getDecorView(), prefix);
        assertNotNull("no \"" + prefix + "\" on " + AppDriver.describe(activity), view);
        // The matched text is often a label inside a clickable row, so parents are climbed until
        // one has a click listener; the text must sit under such a view, because the climb has no
        // stop at the root.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    @Test
    public void detailShowsFieldsStepsLoadsCompsAddsOpenHouseAndOpensThePhoto() {
        // Template 0 selects the ResultDetailNew screen asserted below.
        AppDriver.pointAtServer().config("DETAIL_SCREEN_TEMPLATE", "0");
        // zip 62712: a building of three condos, then a house
        Activity detail = openResult("62712", 1);
        // Row 1 is the house that comes after the condo building's row.
        assertTrue(detail instanceof ResultDetailNew);
        List<String> shown = AppDriver.texts(detail.getWindow().getDecorView());
        assertEquals("$549,000", text(detail, Ids.price));
        assertEquals("22 Sunset Blvd", text(detail, Ids.address));
        assertEquals("5 Beds, 4+ Baths", text(detail, Ids.bedbath));
        assertTrue(shown.toString(), shown.contains("Year built") && shown.contains("2019")
                && shown.contains("Newer home on over an acre near the lake."));
        // The house is the last listing, so the next control is hidden but keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, detail.findViewById(Ids.nextProperty).getVisibility());

        // previous steps into the building's last unit, next back out
        detail.findViewById(Ids.preiousProperty).performClick();
        // Previous from the house lands on the building's last unit, #2B, and not on the building
        // as a whole.
        AppDriver.follow(detail, a -> text(a, Ids.address).equals("100 Lake Shore Dr #2B"));
        assertEquals("$198,000", text(detail, Ids.price));
        assertEquals("2 Beds, 2 Baths", text(detail, Ids.bedbath));
        detail.findViewById(Ids.nextProperty).performClick();
        AppDriver.follow(detail, a -> text(a, Ids.address).equals("22 Sunset Blvd"));
        // Stepping back again leaves the screen on #2B, whose comparable homes, open house and
        // photos the rest of the test uses.
        detail.findViewById(Ids.preiousProperty).performClick();
        AppDriver.follow(detail, a -> text(a, Ids.address).equals("100 Lake Shore Dr #2B"));

        // comparable homes, fetched when their section opens
        tapText(detail, "Comparable homes");
        // Comparable homes are fetched only when their section opens, so the wait is for one of
        // their addresses to appear anywhere in the window.
        AppDriver.follow(detail, a -> withText(a.getWindow().getDecorView(), "1520 Lincoln Ave") != null);
        assertNotNull(withText(detail.getWindow().getDecorView(), "Sold price"));

        // the open house goes to the calendar with the server's text
        tapText(detail, "Open house 20");
        // The open house is handed off as an ACTION_EDIT intent on the calendar event type; its
        // extras carry the description, location and times.
        Intent event = AppDriver.awaitStarted();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("vnd.android.cursor.item/event", event.getType());
        assertTrue(event.getStringExtra("description"),
                event.getStringExtra("description").startsWith("Open house: 100 Lake Shore Dr #2B, Springfield, IL 62712"));
        assertEquals("100 Lake Shore Dr\nSpringfield, IL 62712", event.getStringExtra("eventLocation"));
        // The event lasts two hours: endTime minus beginTime must be 2 × 3,600,000 ms = 7,200,000
        // ms.
        assertEquals(2 * 3600_000L, event.getLongExtra("endTime", 0) - event.getLongExtra("beginTime", 0));

        // the second photo opens the photo screen at that photo
        AdapterView<?> photos = (AdapterView<?>) detail.findViewById(Ids.photos);
        assertEquals(3, photos.getCount());
        // The position argument, 1, picks the second photo; the child view passed is just the
        // first one laid out.
        photos.performItemClick(photos.getChildAt(0), 1, 1);
        Activity show = AppDriver.follow(detail, a -> a instanceof PhotoShow);
        ListView photoList = (ListView) show.findViewById(Ids.photosList);
        assertEquals(3, photoList.getCount());
        // The photo screen scrolls its list so that the tapped photo, index 1, is the first
        // visible.
        assertEquals(1, photoList.getFirstVisiblePosition());
        assertEquals("100 Lake Shore Dr\nSpringfield, IL 62712", text(show, Ids.address));
        // asked for by width only, the photo comes in proportion (4:3), not as a thin strip
        android.widget.ImageView photo = photoList.getChildAt(0).findViewById(Ids.listingPhoto);
        AppDriver.follow(show, a -> photo.getDrawable() != null);
        // Integer proportion check: a drawable 400 wide must be 400 * 3 / 4 = 300 high.
        assertEquals(photo.getDrawable().getIntrinsicWidth() * 3 / 4, photo.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void detailTemplate2ShowsFieldsStepsAddsOpenHouseAndOpensThePhoto() {
        // Template 2 selects ResultDetailV2, which shows beds and baths in separate fields and a
        // position counter.
        AppDriver.pointAtServer().config("DETAIL_SCREEN_TEMPLATE", "2");
        // Zip 62701 has two listings, so the counter starts at 1 of 2 and next reaches the second.
        Activity detail = openFirstResult("62701");
        assertTrue(detail instanceof ResultDetailV2);
        assertEquals("$250,000", text(detail, Ids.price));
        assertEquals("List price", text(detail, Ids.priceType));
        assertEquals("12 Oak St\nSpringfield, IL 62701", text(detail, Ids.address));
        assertEquals("3", text(detail, Ids.beds));
        assertEquals("2", text(detail, Ids.baths));
        assertEquals("1 of 2 listings", text(detail, Ids.curPossition));
        assertNotNull(withText(detail.getWindow().getDecorView(), "Bright ranch home"));

        detail.findViewById(Ids.nextPropertyLayout).performClick();
        // a == detail requires the same detail activity to update in place, instead of a new one
        // being started.
        AppDriver.follow(detail, a -> a == detail && text(a, Ids.curPossition).equals("2 of 2 listings"));
        assertEquals("48 Walnut St\nSpringfield, IL 62701", text(detail, Ids.address));
        // The second listing also shows a previous price in its own field.
        assertEquals("$205,000", text(detail, Ids.oldprice));
        detail.findViewById(Ids.preiousPropertyLayout).performClick();
        AppDriver.follow(detail, a -> a == detail && text(a, Ids.curPossition).equals("1 of 2 listings"));

        // the open house row offers its times; the chosen one goes to the calendar
        detail.findViewById(Ids.openHouselayout).performClick();
        android.app.AlertDialog times = (android.app.AlertDialog) AppDriver.awaitDialog();
        ListView choices = times.getListView();
        // Choice 0 is the first time offered; picking it is what produces the calendar intent
        // awaited next.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        Intent event = AppDriver.awaitStarted();
        assertEquals("vnd.android.cursor.item/event", event.getType());
        assertTrue(event.getStringExtra("description"),
                event.getStringExtra("description").startsWith("Open house: 12 Oak St, Springfield, IL 62701"));

        // swiped to the third photo, a tap opens the photo screen there
        androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager) detail.findViewById(Ids.photos);
        // Index 2 is the third page; passing false makes the change immediate, and idle lets the
        // pager build that page.
        pager.setCurrentItem(2, false);
        AppDriver.idle();
        // The page is found through its "3 of 4" caption, because a pager keeps neighbouring pages
        // attached and their child order need not match page order.
        View page = (View) withText(pager, "3 of 4").getParent();
        page.findViewById(Ids.listingPhoto).performClick();
        Activity show = AppDriver.follow(detail, a -> a instanceof PhotoShow);
        // The photo screen opens at the tapped index, 2.
        assertEquals(2, ((ListView) show.findViewById(Ids.photosList)).getFirstVisiblePosition());
    }
}
