/*
 * Exercises the map tab of the combined results screen with native graphics at a fixed screen
 * size, so that projections between screen points and coordinates give real numbers. The test
 * sends synthetic touch events to the map surface or the drawing pad: tap, drag and stroke issue
 * down, move and up events and idle the main looper between steps. Geometry is checked by
 * projecting screen corners to LatLng bounds and asserting, with assertInside, that every marker
 * lies inside them. mapSearch runs before and after the list search to show that a fresh map
 * search does not reuse earlier results.
 */
package com.lorranix.android.results.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.app.shadows.ShadowTabHosting;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.shadows.ShadowGooglePlayServicesUtil;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.results.ResultDetailNew;
import com.lorranix.android.results.enhancedui.SearchResultsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Home's "Map Search", and the map tab: markers of the page, research this area, draw a shape, a
 * marker's bubble and detail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ShadowGooglePlayServicesUtil.class, ShadowTabHosting.class, ShadowTabHosting.Host.class,
        ShadowTabHosting.Spec.class, ShadowTabHosting.Sandbox.class }, qualifiers = "w411dp-h891dp")
public class ResultsMapTest {

    @Test
    public void mapShowsMarkersResearchesDrawsAndOpensABubble() {
        HomeActivity home = AppDriver.home();
        // hostLocation must be set before mapSearch, since the map searches near the device
        // position.
        AppDriver.hostLocation(39.8012, -89.6436); // downtown Springfield: 11 locations, pages of 10
        mapSearch(home, "Showing 10 of 11"); // on a fresh start, with no earlier results
        AppDriver.tapMenuItem(home, "Homes Near Me");
        Activity screen = AppDriver.follow(home, a -> a instanceof SearchResultsActivity);
        screen.findViewById(Ids.mapButton).performClick();
        // The map is the current tab activity inside the combined screen, so the test waits until
        // mapOf finds it and it has placed one marker per first-page result.
        AppDriver.follow(screen, a -> mapOf(a) != null && mapOf(a).markers.size() == 10);
        SearchResultsMapNew map = mapOf(screen);

        // one marker at each location of the first page, the count of the answer under the map
        assertEquals("Showing 10 of 11", text(map, Ids.count));

        // the map opens on the selected (first) listing with its bubble; a tap on the bare map closes it
        assertTrue(map.markers.get(0).isInfoWindowShown());
        View surface = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(Ids.map)).getView();
        // A tap two pixels in from the bottom-left corner aims at bare map, away from the markers
        // and the bubble, so it only closes the bubble.
        tap(surface, 2, surface.getHeight() - 2);
        assertTrue(!map.markers.get(0).isInfoWindowShown());

        // pan the map by half its width: "research" searches the area now in view
        drag(surface, surface.getWidth() / 4, surface.getWidth() * 3 / 4, surface.getHeight() / 2);
        AppDriver.follow(map, a -> map.findViewById(Ids.research).getVisibility() == View.VISIBLE);
        // The visible bounds are read after the drag and before research: the top-right screen
        // corner gives ne and the bottom-left gives sw.
        LatLng ne = map.map.getProjection().fromScreenLocation(new Point(surface.getWidth(), 0));
        LatLng sw = map.map.getProjection().fromScreenLocation(new Point(0, surface.getHeight()));
        map.findViewById(Ids.research).performClick();
        // The count text leaving its first value marks that the research results have arrived.
        AppDriver.follow(map, a -> !text(map, Ids.count).equals("Showing 10 of 11"));
        int inView = map.markers.size();
        assertTrue("markers in the researched area: " + inView, inView > 0 && inView < 11);
        // After research the count shows the same number twice, since every home of the area fits
        // on one page.
        assertEquals("Showing " + inView + " of " + inView, text(map, Ids.count));
        assertInside(map, sw, ne);

        // draw a shape round the homes shown: the homes inside it
        List<LatLng> researched = new ArrayList<>();
        // The loop builds a screen box around all markers with a 20-pixel margin: markers at
        // (100,200) and (300,150) give left 80, top 130, right 320 and bottom 220.
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = 0, bottom = 0;
        for (Marker m : map.markers) {
            researched.add(m.getPosition());
            Point p = map.map.getProjection().toScreenLocation(m.getPosition());
            left = Math.min(left, p.x - 20);
            top = Math.min(top, p.y - 20);
            right = Math.max(right, p.x + 20);
            bottom = Math.max(bottom, p.y + 20);
        }
        // Screen y grows downward, so the box's top-right corner maps to north-east and its
        // bottom-left to south-west.
        LatLng drawnNe = map.map.getProjection().fromScreenLocation(new Point(right, top));
        LatLng drawnSw = map.map.getProjection().fromScreenLocation(new Point(left, bottom));
        map.findViewById(Ids.drawButton).performClick();
        View pad = map.findViewById(Ids.drawView);
        // The stroke runs round the box and ends two pixels inside its starting corner, which
        // closes the shape; the last point is sent as the up event that ends the drawing.
        stroke(pad, new Point(left, top), new Point(right, top), new Point(right, bottom), new Point(left, bottom),
                new Point(left + 2, top + 2));
        // Drawing has finished when the pad has hidden and markers are shown again.
        AppDriver.follow(map, a -> map.markers.size() > 0 && pad.getVisibility() != View.VISIBLE);
        List<LatLng> drawn = new ArrayList<>();
        for (Marker m : map.markers) {
            drawn.add(m.getPosition());
        }
        // containsAll compares LatLng values by equality, so the same homes must come back at
        // identical positions in both searches.
        assertTrue("the shape round them holds them all: " + drawn, drawn.containsAll(researched));
        assertEquals("Showing " + drawn.size() + " of " + drawn.size(), text(map, Ids.count));
        assertInside(map, drawnSw, drawnNe);

        // tap a marker: its bubble; tap the bubble: the listing's detail
        Marker first = map.markers.get(0);
        Point at = map.map.getProjection().toScreenLocation(first.getPosition());
        // The tap lands four pixels above the marker's anchor point, on the marker's image rather
        // than the bare map.
        tap(surface, at.x, at.y - 4);
        assertTrue(first.isInfoWindowShown());
        String street = text(map.bubbleView, Ids.street);
        View decor = screen.getWindow().getDecorView(); // a frame: the map draws the bubble over its marker
        // Rendering the window once also lays out the bubble view, so its height is known for the
        // tap below.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        at = map.map.getProjection().toScreenLocation(first.getPosition()); // the camera moved to show it
        // The tap aims above the marker by half the bubble's height plus a fixed 40 pixels, so
        // that it lands on the bubble instead of the marker.
        tap(surface, at.x, at.y - 40 - map.bubbleView.getHeight() / 2);
        Activity detail = AppDriver.follow(map, a -> a instanceof ResultDetailNew);
        assertTrue(AppDriver.describe(detail), AppDriver.describe(detail).contains(street));

        // later, elsewhere: the homes of the new search, not the results held from the last one
        AppDriver.hostLocation(43.0747, -89.3880); // Madison: 3 locations
        // mapSearch asserts the count for the new location, which fails if the earlier results
        // were shown instead.
        mapSearch(home, "Showing 3 of 3");
    }

    /** Home's "Map Search": the map runs the search near the device and shows a marker for each home found. */
    private static void mapSearch(HomeActivity home, String count) {
        AppDriver.tapMenuItem(home, "Map Search");
        // The map search is treated as done once the map activity holds at least one marker.
        Activity map = AppDriver.follow(home, a -> a instanceof SearchResultsMapNew && !((SearchResultsMapNew) a).markers.isEmpty());
        assertEquals(count, text(map, Ids.count));
        // Finishing the map lets the next step start from home again.
        map.finish();
    }

    // The bounds are inclusive, and longitude is compared as a plain range, so the area must not
    // cross the antimeridian.
    private static void assertInside(SearchResultsMapNew map, LatLng sw, LatLng ne) {
        for (Marker m : map.markers) {
            LatLng p = m.getPosition();
            assertTrue(p + " outside " + sw + " " + ne, p.latitude >= sw.latitude && p.latitude <= ne.latitude
                    && p.longitude >= sw.longitude && p.longitude <= ne.longitude);
        }
    }

    private static SearchResultsMapNew mapOf(Activity combined) {
        // Returns null while the combined screen shows another tab, which keeps follow waiting.
        Activity tab = ((TabActivity) combined).getCurrentActivity();
        return tab instanceof SearchResultsMapNew ? (SearchResultsMapNew) tab : null;
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        // trim drops surrounding whitespace, so counts compare against plain strings.
        return ((TextView) root.findViewById(id)).getText().toString().trim();
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Both events share one down time, and the up event is stamped 50 ms later so the pair
        // reads as a short tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.idle();
    }

    private static void drag(View v, int fromX, int toX, int y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves walk evenly from fromX to toX, with an idle after each so the map can
            // follow: for fromX 100 and toX 300 they land at 120, 140 and so on up to 300.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10f, y, 0));
            AppDriver.idle();
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, toX, y, 0));
        AppDriver.idle();
    }

    private static void stroke(View v, Point... points) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            // The first point is the down event, the last is the up and all between are moves, so
            // a complete stroke needs at least two points.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, points[i].x, points[i].y, 0));
            AppDriver.idle();
        }
    }
}
