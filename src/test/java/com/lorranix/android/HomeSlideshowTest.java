/*
 * Checks the template 2 home: with the device placed by HomeVariantsTest.placeDevice, its
 * slideshow fills with nearby listings and the Search Homes item opens AdvancedSearch. Starting
 * the variant and freezing the slideshow both reuse HomeVariantsTest's helpers.
 */
package com.lorranix.android;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;

import com.lorranix.android.config.AppResources;
import com.lorranix.android.search.AdvancedSearch;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Template 2: the icon grid with a slideshow of the listings near the device. */
@RunWith(RobolectricTestRunner.class)
public class HomeSlideshowTest {

    @Test
    public void gridWithNearbySlideshowOpensAdvancedSearch() {
        // Placing the device before homeAs means the location is already set when the home first
        // loads.
        HomeVariantsTest.placeDevice();
        HomeActivity home = HomeVariantsTest.homeAs("2");
        assertTrue(home.getClass().getName(), home instanceof HomeScreen2);
        // the nearby listings of the device's place fill the slideshow
        Gallery gallery = home.findViewById(AppResources.Ids.propGallery);
        AppDriver.follow(home, a -> gallery.getAdapter() != null && gallery.getAdapter().getCount() > 1);
        // Freezing at position 0 makes the first-listing check independent of how far the rotation
        // got.
        HomeVariantsTest.holdSlideshow(gallery);
        String first = AppDriver.texts(gallery.getAdapter().getView(0, null, gallery)).toString();
        assertTrue(first, first.contains("12 Oak St"));

        AppDriver.tapMenuItem(home, "Search Homes");
        AppDriver.follow(home, a -> a instanceof AdvancedSearch);
    }

}
