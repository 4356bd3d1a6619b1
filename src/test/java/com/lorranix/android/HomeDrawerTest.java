/*
 * Checks the template 4 home. Its photo gallery fills with the listings near a hosted location,
 * and the drawer's Contact sheet names the lead agent for that location. A second home, started
 * after the location moves, asks the server again. The gallery's Details button and a drawer row
 * then open their screens. leadAgent waits for the lead request to settle and reads the Contact
 * sheet's title. button searches a view tree depth-first for a button with a given label.
 */
package com.lorranix.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lorranix.android.config.AppResources;
import com.lorranix.android.results.ResultDetailNew;
import com.lorranix.android.search.ListingSearch;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Template 4: the drawer menu with a full-screen gallery of the listings near the device. */
@RunWith(RobolectricTestRunner.class)
public class HomeDrawerTest {

    /**
     * The drawer lists the items of the server menu's first entry and opens the screen an item's type
     * names; the photos of the listings near the device fill the screen, and Details opens the one shown.
     * With no agent linked, the drawer takes the lead agent the server gives for the device's place.
     */
    @Test
    public void drawerMenuAndNearbyPhotoGalleryOpenTheirScreens() {
        AppDriver.hostLocation(39.8445, -89.5395); // Riverton
        HomeActivity home = HomeVariantsTest.homeAs("4");
        assertTrue(home.getClass().getName(), home instanceof HomeScreen4);
        Gallery gallery = home.findViewById(AppResources.Ids.propGallery);
        // The wait needs an adapter holding more than one photo, so the check below reads a filled
        // gallery and not an empty one.
        AppDriver.follow(home, a -> gallery.getAdapter() != null && gallery.getAdapter().getCount() > 1);
        // Holding the slideshow first fixes position 0, so the first listing read below is not
        // whichever one the rotation happened to reach.
        HomeVariantsTest.holdSlideshow(gallery);
        String first = AppDriver.texts(gallery.getAdapter().getView(0, null, gallery)).toString();
        assertTrue(first, first.contains("4 Mill Rd"));
        String lead = leadAgent(home);
        assertTrue(lead, lead.contains("Alex Nguyen")); // of the Riverton office
        AppDriver.hostLocation(43.0747, -89.3880); // the device moves to Madison while the home listens
        AppDriver.idle();
        // The running home is not asked again; a new activity from the same intent is, so the
        // second lead comes from a start made at the moved location.
        lead = leadAgent(AppDriver.start(home.getIntent())); // and a home opened there asks again
        assertTrue(lead, lead.contains("Jordan Blake"));

        // button finds Details by its localized label anywhere in the window; if no such button
        // exists it returns null and performClick throws a NullPointerException.
        button(home.getWindow().getDecorView(), home.getString(AppResources.Strings.details)).performClick();
        Activity detail = AppDriver.follow(home, a -> a instanceof ResultDetailNew
                && AppDriver.texts(a.getWindow().getDecorView()).toString().contains("4 Mill Rd"));
        assertTrue(AppDriver.describe(detail), detail instanceof ResultDetailNew);

        ListView drawer = home.findViewById(AppResources.Ids.menuList);
        List<String> items = AppDriver.texts(drawer);
        assertTrue(items.toString(), items.contains("Homes Near Me") && !items.contains("My Favorites"));
        // Rows are found by their menu item's name rather than their position, so the drawer's
        // order can change without breaking the test.
        int row = HomeVariantsTest.rowOf(drawer, "Listing Number");
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
        AppDriver.follow(home, a -> a instanceof ListingSearch);
    }

    /** The drawer's Contact, once the server has answered the lead request: the sheet's title names the agent. */
    private static String leadAgent(Activity home) {
        // The cast holds only for HomeScreen4 homes; the wait keeps the sheet from being opened
        // while leadInfoPending is still true.
        AppDriver.follow(home, a -> !((HomeScreen4) a).leadInfoPending);
        DrawerLayout drawer = home.findViewById(AppResources.Ids.drawer_layout);
        // Opening without animation puts the drawer's items in place at once, so Contact can be
        // found and clicked without idling first.
        drawer.openDrawer(GravityCompat.START, false);
        button(home.getWindow().getDecorView(), "Contact").performClick();
        AppDriver.idle();
        // The sheet is taken as the most recent dialog, so no other dialog may open between the
        // click and this line.
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The first text of the sheet is its title; dismissing the sheet and closing the drawer
        // return the home to its plain state, so the method can run again on it.
        String title = AppDriver.texts(sheet.getWindow().getDecorView()).get(0);
        sheet.dismiss();
        drawer.closeDrawers();
        return title;
    }

    private static Button button(View view, String text) {
        // contentEquals compares the String with any CharSequence, so a styled button label still
        // matches plain text.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        // The ViewGroup check sits in the loop condition, so a leaf view runs zero iterations; the
        // first match in depth-first order wins, and null means no button carries that text.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
