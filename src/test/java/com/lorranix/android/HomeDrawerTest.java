package com.lorranix.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ListView;

import com.lorranix.android.config.AppResources;
import com.lorranix.android.results.ResultDetailNew;
import com.lorranix.android.search.ListingSearch;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Template 4: the drawer menu with a full-screen gallery of the listings near the device. */
@RunWith(RobolectricTestRunner.class)
public class HomeDrawerTest {

    /**
     * The drawer lists the items of the server menu's first entry and opens the screen an item's type
     * names; the photos of the listings near the device fill the screen, and Details opens the one shown.
     */
    @Test
    public void drawerMenuAndNearbyPhotoGalleryOpenTheirScreens() {
        HomeVariantsTest.placeDevice();
        HomeActivity home = HomeVariantsTest.homeAs("4");
        assertTrue(home.getClass().getName(), home instanceof HomeScreen4);
        Gallery gallery = home.findViewById(AppResources.Ids.propGallery);
        AppDriver.follow(home, a -> gallery.getAdapter() != null && gallery.getAdapter().getCount() > 1);
        HomeVariantsTest.holdSlideshow(gallery);
        String first = AppDriver.texts(gallery.getAdapter().getView(0, null, gallery)).toString();
        assertTrue(first, first.contains("12 Oak St"));

        button(home.getWindow().getDecorView(), home.getString(AppResources.Strings.details)).performClick();
        Activity detail = AppDriver.follow(home, a -> a instanceof ResultDetailNew
                && AppDriver.texts(a.getWindow().getDecorView()).toString().contains("12 Oak St"));
        assertTrue(AppDriver.describe(detail), detail instanceof ResultDetailNew);

        ListView drawer = home.findViewById(AppResources.Ids.menuList);
        List<String> items = AppDriver.texts(drawer);
        assertTrue(items.toString(), items.contains("Homes Near Me") && !items.contains("My Favorites"));
        int row = HomeVariantsTest.rowOf(drawer, "Listing Number");
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
        AppDriver.follow(home, a -> a instanceof ListingSearch);
    }

    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
