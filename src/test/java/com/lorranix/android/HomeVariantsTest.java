/*
 * Starts the app with a chosen home template and checks each variant's menu. homeAs builds
 * AppLauncher, then repeatedly idles and starts whatever activity the app asked for. On the way it
 * rewrites the Home intent's template category, so the manifest resolves the wanted variant, and
 * it finally accepts the terms dialog. The reset before each test clears the static menus so an
 * earlier test's menu is not reused. holdSlideshow and rowOf are shared with the gallery variant
 * tests.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;

import com.lorranix.android.config.AppResources;
import com.lorranix.android.search.ListingSearch;
import com.lorranix.android.search.ZipSearch;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.MenuItem;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each home variant as the manifest resolves it from the template category of the app's own Home
 * intent: the server's menu is shown and a menu item opens the screen its type names. The variants
 * with a rotating photo gallery have classes of their own (HomeSlideshowTest, HomeDrawerTest): each
 * test class runs in a process of its own, as a start of the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeVariantsTest {

    @Before
    public void freshProcess() {
        // each test is a new start of the app; these statics live for the process
        HomeActivity.currentMenu = null;
        // MenuListNew keeps a second static menu of its own, cleared for the same reason.
        MenuListNew.currentMenu2 = null;
    }

    /** A first start whose Home intent carries the given template category in place of home_template's. */
    static HomeActivity homeAs(String template) {
        // The stub server and providers must be ready before the launcher is built, because setup
        // runs the launcher's create, start and resume at once.
        AppDriver.pointAtServer();
        AppDriver.startProviders();
        Activity current = Robolectric.buildActivity(AppLauncher.class,
                new Intent(Intent.ACTION_MAIN).setClass(AppDriver.app(), AppLauncher.class)).setup().get();
        // The loop allows the launch chain 30 seconds of wall time; if it never reaches a
        // HomeActivity, the cast below throws ClassCastException.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!(current instanceof HomeActivity) && System.currentTimeMillis() < deadline) {
            AppDriver.idle();
            // Robolectric only records started intents, so each one is taken off the queue and
            // started here by hand; that is how the chain moves forward.
            Intent next = shadowOf(AppDriver.app()).getNextStartedActivity();
            if (next != null && "Home".equals(next.getAction())) {
                // Swapping the category before the start selects the variant: the default
                // home_template category is removed and the requested one added, for example 0,
                // which resolves to MenuListNew.
                next.removeCategory(AppDriver.app().getString(AppResources.Strings.home_template));
                next.addCategory(template);
            }
            Activity started = next != null ? AppDriver.start(next) : null;
            // A null start keeps the current activity, so the loop goes on polling until the next
            // intent appears.
            current = started != null ? started : current;
        }
        HomeActivity home = (HomeActivity) current;
        // homeAs expects the terms dialog on every first start, accepts it, and waits for the
        // stored flag before handing the home back.
        AppDriver.press(AppDriver.awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        AppDriver.follow(home, a -> ProjectUtil.getSharedBoolean(a, "terms"));
        return home;
    }

    static void placeDevice() {
        AppDriver.hostLocation(39.8012, -89.6436);
    }

    @Test
    public void iconGridOpensZipSearch() {
        // AppDriver.home uses the unmodified template category, which resolves to HomeScreen1.
        HomeActivity home = AppDriver.home();
        assertTrue(home instanceof HomeScreen1);
        List<String> shown = AppDriver.texts(home.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("[Zip Code Search]") && shown.contains("[Search Homes]"));

        AppDriver.tapMenuItem(home, "Zip Code Search");
        AppDriver.follow(home, a -> a instanceof ZipSearch);
    }

    @Test
    public void listMenuOpensListingNumberSearch() {
        HomeActivity home = homeAs("0");
        assertTrue(home.getClass().getName(), home instanceof MenuListNew);
        ListView list = home.findViewById(AppResources.Ids.listView);
        int row = rowOf(list, "Listing Number");
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AppDriver.follow(home, a -> a instanceof ListingSearch);
    }

    /**
     * A finger on the photos stops their rotation, as the screen means it to, and brings back the
     * first one, which the slideshow may have moved past before.
     */
    static void holdSlideshow(Gallery gallery) {
        // Only a down event is sent, with no up event after it, so as far as the gallery knows the
        // finger stays on the photos.
        gallery.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        AppDriver.idle();
        // Each step is followed by idle, so queued callbacks run before the next step and before
        // the caller reads position 0.
        gallery.setSelection(0);
        AppDriver.idle();
    }

    static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            View row = list.getAdapter().getView(i, null, list);
            // The MenuItem is looked up on the row view's tag first and on the adapter item
            // second, so adapters that tag their rows and adapters that hold MenuItems are both
            // handled.
            MenuItem tagged = row.getTag() instanceof MenuItem ? (MenuItem) row.getTag()
                    : item instanceof MenuItem ? (MenuItem) item : null;
            if (tagged != null && name.equals(tagged.getName())) {
                return i;
            }
        }
        // A missing name fails with the list's visible texts, which shows what the menu really
        // held.
        throw new AssertionError("no row " + name + " in " + AppDriver.texts(list));
    }
}
