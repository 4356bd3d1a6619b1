/*
 * Shows one page of property search results as price-pin markers on a Google map, with a shared
 * info bubble, finger-drawn area search, a re-search of the visible area, paging, Street View and
 * map layers. Startup runs through onCreate (which searches when no page was handed in), then
 * loadResults(), which sets the layout and colors and requests the map, then onMapReady, which
 * builds the bubble and listeners and calls loadResults(true, true) to place markers and fit the
 * camera. The markers list is kept in the same order as the children of searchResults, so a
 * marker's index selects its listing, and the inherited position field records the current
 * selection. A listing that is loaded while the session is not the authenticated one counts as
 * locked: its price is masked and selecting it offers a login prompt instead of details.
 */
package com.lorranix.android.results.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.material.snackbar.Snackbar;
import com.lorranix.android.Logger;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.results.BaseResultsActivity2;
import com.lorranix.android.results.ResultsFilter;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.PermissionHelper;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.widget.MapWrapperLayout;
import com.lorranix.android.widget.MarkerTouchListener;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.ListingId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map screen that receives three kinds of callback: map ready, Street View panorama ready, and
 * results filtering.
 */
public class SearchResultsMapNew extends BaseResultsActivity2 implements
        OnMapReadyCallback, OnStreetViewPanoramaReadyCallback, ResultsFilter {

    /**
     * One marker per child of the current page, added in child order by addMarkers, so
     * markers.indexOf(marker) is the child index passed to searchResults.getChild; clearMarkers
     * empties this list and the map together.
     */
    protected List<Marker> markers = new ArrayList<Marker>();
    public GoogleMap map;
    /**
     * Brand header text color, applied to the price text on each marker and to the bubble's
     * buttons.
     */
    @ColorInt
    protected int textColor;
    /**
     * Brand highlight color, used as the one-pixel stroke on the marker background and on the
     * bubble buttons.
     */
    protected int highlightColor;
    /**
     * Holds the area the camera fits to: addMarkers rebuilds it from every marker, and loadResults
     * replaces it with the polygon points for a polygon search.
     */
    protected LatLngBounds.Builder boundsBuilder;
    /**
     * Created in setupMap, so it is null until the map is ready; onBackPressed checks for that
     * before use.
     */
    BubbleAdapter infoAdapter;
    /**
     * Inflated once in onMapReady and reused for every info window; its measured height is used to
     * lift the camera so the bubble fits above its marker.
     */
    View bubbleView = null;
    /**
     * Bound to the bubble's navigate button; getInfoWindow gives it the marker whose bubble is
     * currently built.
     */
    MarkerTouchListener navigateTouchListener = null;
    MarkerTouchListener streetViewTouchListener = null;
    /**
     * The layout with the mapView id; it receives the map projection and the current bubble view.
     */
    MapWrapperLayout mapWrapper = null;
    StreetViewPanoramaFragment streetViewFragment = null;
    /**
     * Camera target recorded by the pan detector in loadResults; later moves are measured against
     * it, and hideResearchButton resets it to null.
     */
    LatLng lastPosition = null;
    private GradientDrawable bubbleDrawable;
    /**
     * Red pin placed at the first map point after a polyline search (search id 13).
     */
    Marker selectedMarker = null;
    /**
     * Geographic points of the drawn shape: rewritten on each touch move while drawing and closed
     * by finishDrawing before the polygon search.
     */
    List<LatLng> drawnPoints = new ArrayList<LatLng>();
    /**
     * Brand header color set in loadResults(); it stays 0 until then and is the base for the
     * polygon, polyline, marker and button fills.
     */
    int primaryColor = 0;

    /**
     * Starts in map view (defaultView 2); trackingId is also the analytics screen name that
     * contactRealtor reports under.
     */
    public SearchResultsMapNew() {
        defaultView = 2;// map view
        trackingId = "01-Search Results Map View";
    }

    /**
     * Converts density-independent pixels to pixels for the given context. For example, onMapReady
     * passes 35 dp; on a screen with density 2.0 that is 35 * 2 + 0.5 = 70.5, which the int cast
     * truncates to 70.
     */
    public static int toPixels(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // The dp value is scaled by the screen density and rounded to the nearest pixel.
        int pixels = (int) (dp * scale + 0.5f);
        return pixels;
    }

    /**
     * Ends a drawing gesture: hides the touch overlay, brings back the draw button, thins the
     * traced screen points, and then either closes the shape and runs the area search or reports
     * that the shape is not closed.
     */
    private void finishDrawing(View view, List<Point> points) {
        view.setVisibility(View.INVISIBLE);
        findViewById(AppResources.Ids.drawButton).setVisibility(View.VISIBLE);// (ImageButton)
        int size;
        int previousSize;
        // The simplify pass repeats with the same epsilon until at most 50 points remain, or
        // until a pass removes no further points.
        do {
            // A null list counts as size 0, which ends the loop and leads to the error branch.
            previousSize = points != null ? points.size() : 0;
            // Example of the stopping rule: sizes 120, 70, 70 end after the third pass with 70
            // points, because that pass removed nothing even though 70 is still above 50.
            points = ProjectUtil.simplifyPolyline(points, 0.001);
            size = points != null ? points.size() : 0;
            Log.i("SearchResultsMapNew", "Compression Size:" + size + " epsilon:" + 0.001);
        }
        while (size > 50 && size < previousSize);

        // A closed area needs at least three vertices. One or two surviving points are rejected
        // with the draw_closed message instead of starting a search.
        if (size > 2) {
            Logger.logEvent("Map Draw");
            points.add(points.get(0));// close the shape with the start point
            // The conversion uses the current map projection, so it has to happen while the camera
            // is still where the finger drew.
            drawnPoints = toLatLngs(points);
            // Clears the map, draws the closed polygon and starts the polygon search.
            redrawDrawnArea();
        } else {
            ProjectUtil.showErrorAlertFinish(getString(AppResources.Strings.draw_closed), SearchResultsMapNew.this, false);
        }
    }

    /**
     * Adds the red pin at the given position and keeps it in selectedMarker; loadResults calls
     * this for polyline searches.
     */
    private void addSelectedMarker(LatLng centerPos) {
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
                .fromResource(AppResources.Drawables.mark_red);
        MarkerOptions markerOpt = new MarkerOptions();
        markerOpt.icon(bitmapDescriptor);
        markerOpt.position(centerPos);
        selectedMarker = map.addMarker(markerOpt);
    }

    /**
     * Runs on every panorama change. A null location or one with no links means there is no Street
     * View imagery here, so the map is shown again and a snackbar says so.
     */
    private void handleStreetViewLocation(StreetViewPanoramaLocation streetViewPanoramaLocation) {

        if (streetViewPanoramaLocation == null
                || streetViewPanoramaLocation.links == null) {
            findViewById(AppResources.Ids.mapView).setVisibility(View.VISIBLE);
            findViewById(AppResources.Ids.streetViewMapLayout).setVisibility(View.GONE);
            Snackbar.make(findViewById(AppResources.Ids.coordinatorLayout), "No StreetView Available",Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the bubble for a marker. markers.indexOf gives -1 for a marker that is not in the
     * list. A locked listing gets an OK/Cancel login prompt instead of a bubble; otherwise
     * showInfoWindow makes the map call BubbleAdapter.getInfoWindow.
     */
    private void selectMarker(Marker marker) {
        int index = markers.indexOf(marker);
        ListingNode selected = searchResults.getChild(index);
        if (selected != null) {
            if (selected.isLoaded()
                    && !DataProvider.jsessionId
                    .equalsIgnoreCase(DataProvider.authenticatedSession)) {
                // OK closes the prompt and opens the ProAuthenticate screen so the user can log
                // in.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        ProjectUtil.startActivityWithExtras(
                                SearchResultsMapNew.this, "ProAuthenticate",
                                null, false);
                    }
                };
                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                };
                ProjectUtil.showAlertWithOkCancel(
                        getString(AppResources.Strings.login_to_view_listing),
                        getString(AppResources.Strings.message_str), this, okListener, cancelListener);
            } else if (index >= 0)// valid selection
                marker.showInfoWindow();// show the bubble
        }
    }

    private void navigateToListing(ListingNode selected) {
        Logger.logEvent("Navigate to: " + selected.formatAddress());
        Analytics.trackEvent("01-Search Results Map View", "Selected", "Directions/Navigation");
        ProjectUtil.openListingMap(this, selected);
    }

    /**
     * Runs the drawn-area search in the background. The map points are stored on the search
     * service first, so a later loadResults can read them back to redraw the polygon or place the
     * red pin.
     */
    private void searchWithinPolygon(final List<LatLng> points) {
        new SplashSearch(this, 1, "Searching...") {

            SearchPage page = null;

            @Override
            protected void runSearch() {
                searchService.setMapPoints(points);
                page = new SearchPage();
                int pointSize = points != null ? points.size() : 0;
                // The address parameter is dropped so that only the drawn points limit the search.
                searchService.removeExtraParam("address");
                // For example, a closed triangle arrives as 4 points (the start point repeated),
                // which is more than 3, so it runs as a polygon search (14). An empty list skips
                // the search call, and the unfilled page is then judged by handleSearchError.
                if (pointSize > 0) {
                    // 14: polygon search, 13: polyline search
                    searchService.search(pointSize > 3 ? 14 : 13, 0, page, resultsPerPage);
                }
            }

            @Override
            protected void onSearchSuccess() {
                // Only a clean page that has results replaces the current one; it is loaded
                // without the initial pan, but the camera is still fitted to the new markers.
                if (!handleSearchError(page)) {
                    searchResults = page;
                    loadResults(false, true);
                }
            }
        }.startSearch();
    }

    /**
     * True for a missing selection, or for a loaded listing while jsessionId differs, ignoring
     * case, from authenticatedSession. When the two session strings match ignoring case, a loaded
     * listing is not locked.
     */
    private boolean isLocked(ListingNode selection) {
        return (selection==null 
        		|| (selection.isLoaded() 
        				&& !DataProvider.jsessionId.equalsIgnoreCase(DataProvider.authenticatedSession)));
    	
    }
    
    /**
     * Runs once after the first camera fit and opens the bubble for the inherited position, for
     * example a position handed over from the list screen. When markers is null, numMarkers is -1,
     * so no position passes the check.
     */
    private void focusSelectedMarker() {
        int numMarkers = markers != null ? markers.size() : -1;
        if (position != -1 && position < numMarkers)// valid selection
        {
            ListingNode selected = searchResults.getChild(position);
            if (selected.isLoaded() && !DataProvider.jsessionId
                    .equalsIgnoreCase(DataProvider.authenticatedSession)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        ProjectUtil.startActivityWithExtras(
                                SearchResultsMapNew.this, "ProAuthenticate",
                                null, false);
                    }
                };
                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                };
                ProjectUtil.showAlertWithOkCancel(
                        getString(AppResources.Strings.login_to_view_listing),
                        getString(AppResources.Strings.message_str), this, okListener, cancelListener);
            } else {
                Logger.logEvent("Marker Selected");
                Marker focusMarker = markers.get(position);
                selectMarker(focusMarker);
                LatLng markerLoc = focusMarker.getPosition();
                Projection projection = map.getProjection();
                Point markerPt = projection.toScreenLocation(markerLoc);
                Point centerPt = new Point(markerPt.x, markerPt.y - bubbleView.getMeasuredHeight());
                LatLng rc = projection.fromScreenLocation(centerPt);

        		if (!isLocked(selected))  map.animateCamera(CameraUpdateFactory.newLatLng(rc));
            }
        }
    }

    /**
     * Sets up gestures and the my-location layer, then connects info-window clicks to
     * selectListing, marker clicks to MarkerClickListener, and the bubble renderer. The
     * my-location layer is enabled only when coarse location permission is already granted.
     */
    @SuppressLint("MissingPermission")
	private void setupMap() {
        // UI settings
        map.getUiSettings().setScrollGesturesEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setZoomGesturesEnabled(true);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        // This call comes after the earlier setRotateGesturesEnabled(true), so rotation ends up
        // off.
        map.getUiSettings().setRotateGesturesEnabled(false);
        if (PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION))
            this.map.setMyLocationEnabled(true);
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                // Converts the tapped bubble's marker back to its child index so the listing's
                // details can be opened.
                Integer index = markers.indexOf(marker);
                selectListing(index);

            }
        });
        map.setOnMarkerClickListener(new MarkerClickListener());
        infoAdapter = new BubbleAdapter(this);
        map.setInfoWindowAdapter(infoAdapter);

    }

    /**
     * Puts the screen back into normal map mode: the drawing overlay is hidden and the draw button
     * is shown again.
     */
    private void showDrawButton() {
        findViewById(AppResources.Ids.drawView).setVisibility(View.INVISIBLE);
        findViewById(AppResources.Ids.drawButton).setVisibility(View.VISIBLE);// (ImageButton)
    }

    /**
     * Turns on the full-screen drawing overlay. Its touch listener keeps its own point list across
     * events and clears it at each ACTION_DOWN, so every stroke starts fresh.
     */
    private void startDrawing() {
        final View drawView = findViewById(AppResources.Ids.drawView);
        drawView.setVisibility(View.VISIBLE);
        drawView.setOnTouchListener(new View.OnTouchListener() {

            List<Point> points = new ArrayList<Point>();

            public boolean onTouch(View v, MotionEvent evt) {
                if (evt.getAction() == android.view.MotionEvent.ACTION_DOWN) {// Start drawing afresh
                    points.clear();
                }
                Point pt = new Point((int) evt.getX(), (int) evt.getY());
                // total is the point count before this event's point is added. A repeat of the
                // last point is skipped, so a finger held still does not pile up identical points.
                int total = points.size();
                if (total == 0 || !points.get(total - 1).equals(pt)) {
                    points.add(pt);
                }
                // A lift ends the stroke only when at least one point came before it. Otherwise,
                // once more than two points have built up, the stroke is previewed as a polyline,
                // and each preview clears the map first.
                if (evt.getAction() == MotionEvent.ACTION_UP && total > 0)
                {
                    finishDrawing(drawView, points);
                } else if (total > 2) {
                    drawnPoints = toLatLngs(points);
                    drawPolyline();
                }
                // Consuming every event keeps the map from panning or zooming while the user
                // draws.
                return true;
            }
        });
    }

    /**
     * Straight-line pixel distance between two screen points; for example, (0,0) to (3,4) gives 5.
     */
    public double distance(Point p1, Point p2) {
        double diffX = p1.x - p2.x;
        double diffY = p1.y - p2.y;
        return Math.sqrt((diffX * diffX + diffY * diffY));
    }

    /**
     * Renders a marker's price label to a bitmap and wraps it as a map icon; a null markerView
     * gives a null descriptor. A locked listing shows " ? " instead of its short price.
     */
    public BitmapDescriptor createMarkerIcon(ListingNode result,
                                                      ViewGroup markerView, GradientDrawable background) {
        BitmapDescriptor bd = null;

        if (markerView == null)
            return bd;

        TextView priceView 	 = (TextView) markerView.findViewById(AppResources.Ids.text);        
        priceView.setTextColor(textColor);
        if (background != null) {
            priceView.setBackgroundDrawable(background);
        }
        DisplayAttributes attr = (result!=null)?  result.getAttributes():null;
        String text 	= (attr!=null)? attr.getDisplayPriceShort() + " ":"";
        text = result.isLoaded() && !DataProvider.jsessionId.equalsIgnoreCase(DataProvider.authenticatedSession)?" ? ":text;
        priceView.setText(text);
        markerView.setDrawingCacheEnabled(true);
        markerView.setDrawingCacheQuality(ViewGroup.DRAWING_CACHE_QUALITY_HIGH);
        // Measuring with UNSPECIFIED lets the label take its natural size. The layout call then
        // gives the view those bounds, which it needs before a drawing cache can be built from it.
        markerView.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(
                        0, View.MeasureSpec.UNSPECIFIED));
        markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView
                .getMeasuredHeight());
        markerView.buildDrawingCache(true);
        
        BitmapDrawable backgroundDrawable = null;        
        try{
        	// The cache bitmap is copied before the finally block disables the cache, because
        	// disabling it releases the cached bitmap.
        	Bitmap b = markerView.getDrawingCache()!=null ? Bitmap.createBitmap(markerView.getDrawingCache()) : null;
	        backgroundDrawable = new BitmapDrawable(getResources(), b);
        }finally {
        	markerView.setDrawingCacheEnabled(false); // clear drawing cache
        }
        backgroundDrawable.setBounds(-backgroundDrawable.getIntrinsicWidth() / 2, -backgroundDrawable.getIntrinsicHeight(), backgroundDrawable.getIntrinsicWidth() / 2, 0);// center the pin

        Bitmap bmp = backgroundDrawable.getBitmap();
        bd = BitmapDescriptorFactory.fromBitmap(bmp);

        return bd;
    }

    /**
     * Converts screen points to coordinates in the same order, using the map's current projection;
     * a null list gives null.
     */
    protected List<LatLng> toLatLngs(List<Point> points) {
        List<LatLng> latLngs = null;
        if (points != null) {
            latLngs = new ArrayList<LatLng>();
            for (Point pt : points) {
                latLngs.add(map.getProjection().fromScreenLocation(pt));
            }
        }
        return latLngs;
    }

    /**
     * Sets the new-listing and open-house badges in the bubble. Both are hidden first because the
     * bubble view is reused and would otherwise keep the previous listing's badges.
     */
    public void setIndicators(View view, Indicators p) {

        View newListView = view.findViewById(AppResources.Ids.newlisting);
        ImageView ohView = (ImageView) view.findViewById(AppResources.Ids.openHouse);

        newListView.setVisibility(View.GONE);
        ohView.setVisibility(View.GONE);
        Collection<Indicator> indicators = (p != null) ? p.getIndicators() : null;
        boolean wllfound = false;
        if (indicators != null && indicators.size() > 0) {
            // NL shows the new-listing badge. OH shows the open-house image unless a WLL item came
            // earlier, and WLL always sets its own image in the same view. For example, [WLL, OH]
            // and [OH, WLL] both end with the WLL image.
            for (Indicator item : indicators) {
                if ("NL".equalsIgnoreCase(item.getType())) {
                    newListView.setVisibility(View.VISIBLE);
                } else if ("OH".equalsIgnoreCase(item.getType())) {
                    if (wllfound)
                        continue;

                    ohView.setVisibility(View.VISIBLE);
                    ohView.setImageResource(AppResources.Drawables.oh_diagnal);
                } else if ("WLL".equalsIgnoreCase(item.getType())) {
                    wllfound = true;// WLL overrides OH
                    ohView.setVisibility(View.VISIBLE);
                    ohView.setImageResource(AppResources.Drawables.wll_diagnal);
                }
            }
        }
    }


    /**
     * Order matters here. The map is stored first, then the bubble view and its button listeners
     * are built, and loadResults(true, true) runs last, because marker creation, camera fitting
     * and bubble rendering all need the map and the bubble.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        // check if map is created successfully or not
        if (this.map == null) {
            ProjectUtil.showErrorAlertFinish("Failed to initialize the Map", SearchResultsMapNew.this, true);
            return;
        }

        // The wrapper gets a 35 dp offset, converted to pixels by toPixels.
        mapWrapper.setProjection(this.map, toPixels(this, 35));

        bubbleView = (ViewGroup) getLayoutInflater().inflate(
                AppResources.LayoutIds.map_prop_bubble_new_v2, null);

        Button navigateView = (Button) bubbleView.findViewById(AppResources.Ids.navigateBtn);
        Button streetView = (Button) bubbleView.findViewById(AppResources.Ids.streetView);
        navigateView.setTextColor(textColor);
        streetView.setTextColor(textColor);
        findViewById(AppResources.Ids.commandBar).setBackgroundColor(android.graphics.Color.BLACK);

        // A long press on the bubble's navigate button starts navigation to that marker's listing.
        navigateTouchListener = new MarkerTouchListener(navigateView) {
            protected void onLongPress(View v, Marker m) {
                int index = markers.indexOf(m);
                ListingNode selected = searchResults.getChild(index);
                navigateToListing(selected);
            }
        };

        streetViewTouchListener = new MarkerTouchListener(streetView) {
            protected void onLongPress(View v, Marker m) {
                Integer index = markers.indexOf(m);
            }
        };

        navigateView.setOnTouchListener(navigateTouchListener);
        streetView.setOnTouchListener(streetViewTouchListener);


        setupResearchButton();
        updateHeader();
        setupMap();
        // First load: markers are added and the camera waits for the map's first camera change
        // before fitting and focusing the selection.
        loadResults(true, true);
    }


    /**
     * Points the panorama at the selected listing and swaps the map for the Street View layout.
     * The change listener switches back when there turns out to be no imagery at that spot.
     */
    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
        ListingNode selected = searchResults.getChild(position);
        panorama.setPosition((new LatLng(selected.getLatitude(), selected
                .getLongitude())));
        findViewById(AppResources.Ids.mapView).setVisibility(View.GONE);
        findViewById(AppResources.Ids.streetViewMapLayout).setVisibility(View.VISIBLE);
        panorama.setOnStreetViewPanoramaChangeListener(location -> handleStreetViewLocation(location));
    }

    /**
     * Called to show one of the loaded pages of result
     *
     */
	protected void addMarkers(SearchPage page) {
        // Builds one marker per child: each listing gets a freshly inflated label view, its own
        // icon and a new bounds builder entry, and the marker is appended to markers in child
        // order.
        if (showSearchError())
            return;

        boundsBuilder = new LatLngBounds.Builder();
        int totalCount = page.countChildren();
        for (int i = 0; i < totalCount; i++) {
            ViewGroup markerView = (ViewGroup) getLayoutInflater().inflate(AppResources.LayoutIds.map_marker, null);
            ListingNode selected = page.getChild(i);
            BitmapDescriptor bitmapDescriptor = createMarkerIcon(selected, markerView, bubbleDrawable);

            MarkerOptions markerOpt = new MarkerOptions();
            markerOpt.icon(bitmapDescriptor);
            LatLng markerPos = new LatLng(selected.getLatitude(), selected
                    .getLongitude());
            markerOpt.position(markerPos);
            // The anchor is the horizontal middle of the icon's bottom edge, so the tip of the pin
            // sits on the listing's coordinates.
            markerOpt.anchor(0.5f, 1.0f);
            boundsBuilder.include(markerPos);
            Marker marker = map.addMarker(markerOpt);
            markers.add(marker);
        }
    }

    /**
     * Called to show one of the loaded pages of result
     */
    protected void loadResults(boolean panTopLeft, boolean animate) {

        // Places the page's markers and sets the camera. hideResearchButton also resets
        // lastPosition, so the pan detector starts again from the new view.
        if (handleSearchError(searchResults))
            return;// cannot display if there is serious error

        hideResearchButton();
        addMarkers(searchResults);

        // A polygon search (14) redraws its polygon and fits the camera to the polygon instead of
        // the markers. A polyline search (13) marks its first point with the red pin.
        if (searchResults.getSearchId() == 14) {
            // add the polygon
            List<LatLng> points = searchService.getMapPoints();
            drawPolygon(points);
            boundsBuilder = new LatLngBounds.Builder();
            for (LatLng item : points) {
                boundsBuilder.include(item);
            }
        } else if (searchResults.getSearchId() == 13) {
            addSelectedMarker((LatLng) searchService.getMapPoints().get(0));
        }
        if (panTopLeft) {
            // The fit is deferred until the map reports its first camera change, because
            // newLatLngBounds with padding needs the map to have been laid out. The listener then
            // fits the bounds, opens the selected bubble and replaces itself with the pan
            // detector.
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange(CameraPosition cameraPos) {
                    map.moveCamera(CameraUpdateFactory
                            .newLatLngBounds(boundsBuilder.build(), 30));// to show all the points with padding
                    focusSelectedMarker();

                    map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition pos) {
                            // While no bubble is shown, the first change records lastPosition, and
                            // later changes are measured from it in screen pixels. With a bubble
                            // open, the reference point just follows the camera.
                            if (infoAdapter != null
                                    && !infoAdapter.isMarkerShown()
                                    && lastPosition != null)
                            {
                                Projection projection = map.getProjection();
                                Point p1 = projection.toScreenLocation(lastPosition);
                                Point p2 = projection.toScreenLocation(pos.target);
                                double distApart = distance(p1, p2);
                                // The research button appears after a pan of more than a fifth of
                                // the screen width; for example, with a 1080 px screen the pan
                                // must exceed 216 px.
                                if (distApart > (float) ProjectUtil.screenWidth * 0.2f) {
                                    showResearchButton();
                                    Analytics.trackEvent("01-Search Results Map View", "Selected", "Map Panning");
                                }
                            } else
                                lastPosition = pos.target;
                        }
                    });

                }
            });
        } else if (animate)
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 30));// to show all the points with padding
        // Update the text describing the count of result displayed
        // vs total found
        updateCountText();
    }

    /**
     * Returns false and shows a non-cancelable Play services error dialog when the services are
     * unavailable. Dismissing that dialog finishes the screen, so the map is never set up.
     */
    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                    resultCode, this, 69);
            dialog.setCancelable(false);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();

                }
            });

            dialog.show();
            Logger.logEvent(getString(AppResources.Strings.google_play_service));
            return false;
        } else {
            Log.d("GooglePlayServices", "Result is: " + resultCode);
        }
        return true;
    }

    /**
     * Menu items
     */

    @Override
    protected boolean handleMenuItem(int itemId) {
        // Item 6 is the layers entry added in onCreateOptionsMenu. Any other item is handed to the
        // base class, and this method still returns false for it.
        if (itemId == 6) {// layers menu item
            setLayers();
            return true;
        } else {
            super.handleMenuItem(itemId);
            return false;
        }
    }


    /**
     * Sharing needs a property bubble open on the map; without one the user is told to select a
     * property first.
     */
    @Override
    public void shareResults(int touchIndex) {
        if (infoAdapter.isMarkerShown())
            super.shareResults(touchIndex);
        else
            ProjectUtil.showErrorAlertFinish(getString(AppResources.Strings.select_property_first),
                    SearchResultsMapNew.this, false);
    }

    /**
     * Draws the search area. A light brand color is swapped for black before adjustAlpha derives
     * the fill and stroke colors.
     */
    protected void drawPolygon(List<LatLng> points) {
        int fillColor = primaryColor;
        if (!ProjectUtil.isDarkColor(fillColor))
            fillColor = Color.BLACK;
        PolygonOptions options = new PolygonOptions();
        options.geodesic(true);
        options.addAll(points);
        // Only a closed outline, one with more than two points whose first point equals its last,
        // gets a fill. An open list of points is drawn as an outline only.
        if (points.size() > 2 && points.get(0).equals(points.get(points.size() - 1)))
            options.fillColor(ProjectUtil.adjustAlpha(fillColor, 170.0f));// opacity and color
        options.strokeColor(ProjectUtil.adjustAlpha(fillColor, 119.0f));
        options.strokeWidth(5.0f);// width
        map.addPolygon(options);
    }

    /**
     * If search returns error, show it in alert and return true
     */
    public boolean handleSearchError(SearchPage page) {
        // A page is treated as an error when it is null, dirty, or has no results; only a
        // clean page with results passes through.
        if (page != null && !page.isDirty() && !page.hasNoChildren())
            return false;
        // Prefers the data provider's last error message; a null or empty message falls back to
        // the no_results_error string.
        String msg = DataProvider.getErrorMessage();
        if (msg == null || msg.length() <= 0)
            msg = getString(AppResources.Strings.no_results_error);
        ProjectUtil.showErrorAlertFinish(msg, SearchResultsMapNew.this, false);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started with no page of its own (Home's Map Search, or a list that passes only its
        // search type), the map runs the search for that type, as the other results screens do.
        // A finishing screen was sent to login by checkAppKilled.
        if (searchResults != null || isFinishing())
            return;
        // On success the page becomes searchResults and loadResults() builds the layout and
        // requests the map.
        new SplashSearch(this) {
            SearchPage page = new SearchPage();

            @Override
            protected void runSearch() {
                searchService.search(searchType, 0, page, resultsPerPage);
            }

            @Override
            protected void onSearchSuccess() {
                if (!handleSearchError(page)) {
                    searchResults = page;
                    loadResults();
                }
            }
        }.startSearch();
    }

    @Override
    protected void loadResults() {
        // Play services are checked before any layout is set, so a failing device sees only the
        // error dialog.
        if (!checkPlayServices())
            return;
        // The layout is set before the null check, so the views exist even when there is no page
        // to show.
        setContentView(AppResources.LayoutIds.new_search_map);
        if (searchResults == null)
            return;

        // The page's source brand comes first, and the app-wide brand theme is the fallback. These
        // colors must be set before createBubbleBackground, which reads primaryColor and
        // highlightColor.
        brand = (searchResults != null) ? searchResults.getSource():null;
        if (brand == null)
            brand = DataProvider.getBrandTheme();

        primaryColor = brand != null?brand.getHeaderColor():getResources().getColor(AppResources.Color2.app_header_background);
        // Whenever any brand is present, the highlight is parsed from the app-wide brand theme's
        // highlighted color string, not from the page brand.
        highlightColor = brand != null ? Color.parseColor(DataProvider.getBrandTheme().getBranding().getHighlightedColor()):getResources().getColor(AppResources.Color2.app_text_color);

        textColor = (brand != null)?brand.getHeaderTextColor2():getResources().getColor(AppResources.Color2.app_text_color);

        findViewById(AppResources.Ids.sortButton).setVisibility(View.GONE);
        findViewById(AppResources.Ids.navigationButton).setVisibility(View.VISIBLE);

        createBubbleBackground();
        // getMapAsync calls onMapReady later, and that is where markers are added.
        mapWrapper = (MapWrapperLayout) findViewById(AppResources.Ids.mapView);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(AppResources.Ids.map)).getMapAsync(this);
    }

    /**
     * Opens the contact sheet for the listing at index. This requires that listing's bubble to be
     * showing, and an empty listing is first loaded in the background.
     */
    @Override
    protected void contactRealtor(int index) {

        Logger.logEvent("Contact Realter");
        Analytics.trackEvent(trackingId, "Selected", "Contact");
        if (searchResults == null)
            return;
        int numMarkers = markers != null ? markers.size() : -1;

        if (index == -1 || index >= numMarkers || !markers.get(index).isInfoWindowShown()) {
            ProjectUtil.showErrorAlertFinish(getString(AppResources.Strings.select_property_first), SearchResultsMapNew.this, false);
            return;
        }
        final ListingNode listing = searchResults.getChild(index);
        if (listing != null && listing.isEmpty()) {
            SplashSearch searchTask = new SplashSearch(this, 1, getString(AppResources.Strings.fetch_property)) {

                @Override
                protected void runSearch() {
                    listing.loadNext();
                }

                @Override
                protected void onSearchSuccess() {
                    // After loading, the listing's first child is used as the contact subject when
                    // there is one, otherwise the listing itself. The listing's own brand is
                    // preferred over the page brand.
                    ListingNode contactListing = listing.countChildren() > 0 ? listing.getChild(0) : listing;
                    BrandTheme bt = searchResults.getSource();
                    BrandTheme listingBrand = contactListing.getSource();
                    bt = listingBrand != null ? listingBrand : bt;
                    ProjectUtil.showContactSheet(SearchResultsMapNew.this,
                            bt, contactListing, "SR");
                }

            };
            searchTask.startSearch();

        } else {
            BrandTheme bt = searchResults.getSource();
            BrandTheme listingBrand = (listing != null ? listing.getSource() : null);
            bt = listingBrand != null ? listingBrand : bt;
            ProjectUtil.showContactSheet(this, bt, listing, "SR");
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it returns from Street View to the map.
     */
    public void closeStreetView(View view) {
        findViewById(AppResources.Ids.mapView).setVisibility(View.VISIBLE);
        findViewById(AppResources.Ids.streetViewMapLayout).setVisibility(View.GONE);
    }

    /**
     * Sets the header action to the list icon, and uses the dark variant when the page brand's
     * header color is light.
     */
    @Override
    protected void updateHeader() {
        super.updateHeader();
        ViewGroup headerView = (ViewGroup) findViewById(AppResources.Ids.HeaderBar);

        if (headerView != null) {
            ImageView headerAction = (ImageView) headerView.findViewById(AppResources.Ids.headerAction);
            headerAction.setImageResource(AppResources.Drawables.list);
            BrandTheme headerBrand = (searchResults != null ? searchResults.getSource() : null);
            if (headerBrand != null && !ProjectUtil.isDarkColor(headerBrand.getHeaderColor()))
                headerAction.setImageResource(AppResources.Drawables.list_dark);
        }

    }

    /**
     * Opens details for a child index. A listing that is still empty is first loaded with loadNext
     * in the background, and showDetails runs when that load succeeds.
     */
    protected void selectListing(final int index) {

        Logger.logEvent("Select Listing Index:" + index);
        if (index < searchResults.countChildren()) {
            final ListingNode selected = (searchResults != null) ? searchResults
                    .getChild(index) : null;

            if (selected != null && selected.isEmpty()) {

                Logger.log("selected item " + selected.getStreet());
                SplashSearch mDetailSearch = new SplashSearch(SearchResultsMapNew.this,1, getString(AppResources.Strings.fetch_info), false) {
                    @Override
                    protected void onSearchSuccess() {
                        showDetails(index, selected);
                    }

                    @Override
                    protected void runSearch() {
                        selected.loadNext();

                    }
                };
                mDetailSearch.startSearch();
            } else if (selected != null) {

                Logger.log("selected item " + selected.getStreet());
                showDetails(index, selected);
            }
        }

    }

    /**
     * Navigation needs an open bubble; when position is -1 the first listing is used.
     */
    @Override
    protected void onNavigationClick() {
        if (infoAdapter.isMarkerShown()) {
            ListingNode selected = searchResults.getChild(position > -1 ? position
                    : 0);
            navigateToListing(selected);
        } else
            ProjectUtil.showErrorAlertFinish(getString(AppResources.Strings.select_property_first),
                    SearchResultsMapNew.this, false);

    }

    /**
     * Handles marker taps itself: it opens the bubble through selectMarker, lifts the camera by
     * the bubble's height unless the listing is locked, and records the index as the current
     * position.
     */
    class MarkerClickListener implements GoogleMap.OnMarkerClickListener {

        @Override
        public boolean onMarkerClick(Marker marker) {
            int index = markers.indexOf(marker);
            if (index >= 0)// valid selection
            {
                selectMarker(marker);
                ListingNode selected = searchResults.getChild(index);

                LatLng markerLoc = marker.getPosition();
                Projection projection = map.getProjection();
                Point markerPt = projection.toScreenLocation(markerLoc);
                Point centerPt = new Point(markerPt.x, markerPt.y - bubbleView.getMeasuredHeight());
                LatLng rc = projection.fromScreenLocation(centerPt);
            	if (!isLocked(selected)) map.animateCamera(CameraUpdateFactory.newLatLng(rc));
                position = index;
                // Returning true stops the map's default tap handling. A marker that is not in the
                // list returns false and gets that default handling.
                return true;
            }

            return false;
        }
    }

    /**
     * Supplies the shared bubbleView as the whole info window. The constructor scales the
     * downloading placeholder to 1.3 times the square image size wide and 0.75 of that high; for
     * example, a size of 200 gives 260 by 195. The decoded source is kept in a ProjectUtil static
     * and decoded only once.
     */
    class BubbleAdapter implements GoogleMap.InfoWindowAdapter {
        Activity activity = null;
        Marker shownMarker = null;

        public BubbleAdapter(Activity activity) {
            this.activity = activity;
            this.bubbleBitmap = null;
            double scaleFactor = 1.3;
            scaleFactor = ProjectUtil.getSquareImageSize() * scaleFactor;

            if (ProjectUtil.downloadingBitmap == null) {
                ProjectUtil.downloadingBitmap = BitmapFactory.decodeResource(SearchResultsMapNew.this
                        .getResources(),
                        AppResources.Drawables.downloading_new);
            }
            if (ProjectUtil.downloadingBitmap != null)
                bubbleBitmap = Bitmap.createScaledBitmap(ProjectUtil.downloadingBitmap, (int) scaleFactor, (int) (0.75 * scaleFactor), true);
        }


        private Bitmap bubbleBitmap = null;

        /**
         * Fills the reused bubble with the listing's price, address, ID, room counts, status, logo
         * and thumbnail. For a locked listing the bubble and pointer layouts are hidden and
         * nothing else is filled.
         */
        private void showBasicInfo(Marker marker, final int index, ListingNode selected) {

            TextView street, listingId, beds, baths, sqft, priceView, listerLabel;
            Button navigateBtn, streetViewBtn;

            Analytics.trackEvent("01-Search Results Map View", "Selected", "View Basic Info Bubble");
            DisplayAttributes attr;
            if (selected == null) return;
            
            if (SearchResultsMapNew.this.isLocked(selected)) {
            	bubbleView.findViewById(AppResources.Ids.bubbleLayout).setVisibility(View.GONE);
            	bubbleView.findViewById(AppResources.Ids.pointerLayout).setVisibility(View.GONE);
            	return;
            }else{
            	bubbleView.findViewById(AppResources.Ids.bubbleLayout).setVisibility(View.VISIBLE);
            	bubbleView.findViewById(AppResources.Ids.pointerLayout).setVisibility(View.VISIBLE);
            }

            ImageView bRLogoView;

            priceView = (TextView) bubbleView.findViewById(AppResources.Ids.price);
            street = (TextView) bubbleView.findViewById(AppResources.Ids.street);
            listingId = (TextView) bubbleView.findViewById(AppResources.Ids.listingId);
            beds = (TextView) bubbleView.findViewById(AppResources.Ids.beds);
            baths = (TextView) bubbleView.findViewById(AppResources.Ids.baths);
            sqft = (TextView) bubbleView.findViewById(AppResources.Ids.sqft);
            listerLabel = (TextView) bubbleView.findViewById(AppResources.Ids.ResultLister);
            bRLogoView = (ImageView) bubbleView.findViewById(AppResources.Ids.ResultBRLogo);
            navigateBtn = (Button) bubbleView.findViewById(AppResources.Ids.navigateBtn);
            streetViewBtn = (Button) bubbleView.findViewById(AppResources.Ids.streetView);
            String adLine = null;
            street.setText(selected.getStreet() + " ");
            String price, listingIdLabel, listingIdValue, bedValue, bathValue, sqftValue;

            // Both gradient stops use the same color, so the navigate and Street View buttons get
            // a flat fill with a highlight border.
            GradientDrawable buttonDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP, new int[]{ProjectUtil.adjustAlpha(primaryColor, 17.0f), ProjectUtil
                    .adjustAlpha(primaryColor, 17.0f)});
            buttonDrawable.setStroke(1, highlightColor);
            buttonDrawable.setShape(GradientDrawable.RECTANGLE);
            buttonDrawable.setCornerRadius(5);
            navigateBtn.setBackgroundDrawable(buttonDrawable);
            streetViewBtn.setBackgroundDrawable(buttonDrawable);
            Indicators indicators = (selected.getIndicators());

            setIndicators(bubbleView, indicators);

            attr = selected.getAttributes();
            price = (attr != null) ? attr.getDisplayPrice() + "  " : "";

            priceView.setText(price);
            ListingId listingIdObj = (attr != null) ? attr.getListingid() : null;
            bedValue = (attr != null) ? attr.getBeds() : null;
            bathValue = (attr != null) ? attr.getBaths() : null;
            sqftValue = (attr != null) ? attr.getSqft() : null;
            listingIdValue = null;

            // The contact line is cut before "Listing" and then before "MLS #"; for example,
            // "Courtesy of Agent MLS # 42" becomes "Courtesy of Agent ".
            adLine = selected != null ? selected.getContact() : null;
            if (adLine != null) {
                int pos = adLine.indexOf("Listing");
                if (pos > -1) {
                    adLine = adLine.substring(0, pos);
                }
                pos = adLine.indexOf("MLS #");
                if (pos > -1) {
                    adLine = adLine.substring(0, pos);
                }
            }
            if (listingIdObj != null) {
                listingIdLabel = listingIdObj.getLabel();
                // A missing or empty label falls back to "Listing ID: ", and the value follows it.
                listingIdValue = listingIdLabel != null
                        && listingIdLabel.length() > 0 ? listingIdLabel + " "
                        : "Listing ID: ";
                listingIdValue += listingIdObj.getValue() + "  ";
                listingId.setText(listingIdValue);
            } else {
                listingId.setText("");
            }
            listingId.setVisibility(View.VISIBLE);

            if (bedValue != null) {
                bedValue = (bedValue != null) ? bedValue
                        + getString(AppResources.Strings.beds_str) + " . " : "";
                beds.setText(bedValue);
            }
            beds.setVisibility((bedValue != null) ? View.VISIBLE : View.GONE);
            if (bathValue != null) {
                bathValue += " " + getString(AppResources.Strings.baths_str) + ". ";
                baths.setText(bathValue);
            }
            baths.setVisibility((bathValue != null) ? View.VISIBLE : View.GONE);
            if (sqftValue != null) {
                sqftValue += " " + getString(AppResources.Strings.sqft);
                sqft.setText(sqftValue);
            }
            sqft.setVisibility((sqftValue != null) ? View.VISIBLE : View.GONE);

            // When there are no bed or bath counts, the trimmed contact line is shown in the beds
            // slot instead.
            if (bedValue == null && bathValue == null && adLine != null
                    && adLine.length() > 0) {
                beds.setText(adLine + " ");
                beds.setVisibility(View.VISIBLE);
            }
            DisplayAttributes statusAttr = (selected != null) ? selected.getAttributes() : null;
            String status = (statusAttr != null) ? statusAttr.getListingstatus() : null;
            if (status != null) {
                status = getString(AppResources.Strings.status_str) + ": " + status;
            }
            // A listing status shows with the status label in front; without one, the listing's
            // detail text is used, and with neither the line is hidden.
            status = (status != null) ? status : selected.getDetail();
            if (status != null) {
                listerLabel.setText(status + " ");
                listerLabel.setVisibility(View.VISIBLE);
            } else {
                listerLabel.setVisibility(View.GONE);
            }
            if (selected.isSelected() && selected.getBitmap() != null) {
                bRLogoView.setImageBitmap(selected.getBitmap());
                bRLogoView.setVisibility(View.VISIBLE);
            } else
                bRLogoView.setVisibility(View.GONE);
            streetViewBtn.setVisibility(View.VISIBLE);

            if (ProjectUtil.canOpenMaps(SearchResultsMapNew.this))
                navigateBtn.setVisibility(View.VISIBLE);
            else
                navigateBtn.setVisibility(View.GONE);
            ImageView thumb = (ImageView) bubbleView.findViewById(AppResources.Ids.thumb);

            ViewGroup progressBarLayout = (ViewGroup) bubbleView.findViewById(AppResources.Ids.progressBarLayout);
            Bitmap bmp = null;
            // A cached thumbnail is shown at 1.4 times the square image size; for example, 200
            // gives 280. Without one, the placeholder and progress bar are shown and a background
            // download is started.
            bmp = selected.decodeImage();
            int scaleFactor = 1;

            scaleFactor = ProjectUtil.getSquareImageSize();
            scaleFactor = (int) (1.4 * scaleFactor);
            if (bmp != null) {
                thumb.setVisibility(View.VISIBLE);
                thumb.getLayoutParams().width = scaleFactor;
                thumb.getLayoutParams().height = scaleFactor;
                progressBarLayout.setVisibility(View.GONE);
                thumb.setImageBitmap(bmp);
            } else {
                thumb.getLayoutParams().width = scaleFactor;
                thumb.getLayoutParams().height = scaleFactor;
                thumb.setImageBitmap(bubbleBitmap);
                progressBarLayout.setVisibility(View.VISIBLE);
                loadBubbleImage(marker, selected);
            }
        }

        // Builds the bubble view for a marker of the result list
        @Override
        public View getInfoWindow(final Marker marker) {

            // Unknown markers return null, which leaves them to the map's default window. For a
            // known marker, both button listeners are bound to it and the bubble is registered
            // with the wrapper layout before being returned.
            Integer index = markers.indexOf(marker);
            if (index < 0) {
                return null;
            }
            this.shownMarker = marker;
            navigateTouchListener.setMarker(marker);
            streetViewTouchListener.setMarker(marker);

            ListingNode selected = searchResults.getChild(index);
            showBasicInfo(marker, index, selected);

            mapWrapper.setMarkerView(marker, bubbleView);
            return bubbleView;
        }

        /**
         * Downloads the listing image on a new thread at twice the thumbnail size; for example,
         * 280 becomes 560. The map draws info windows as static snapshots, so once the image
         * decodes, selectMarker reopens the bubble on the UI thread to render it.
         */
        protected void loadBubbleImage(final Marker marker,
                                       final ListingNode listing) {
            new Thread() {
                public void run() {
                    if (listing != null) {
                        int scaleFactor = 1;
                        scaleFactor = ProjectUtil.getSquareImageSize();
                        scaleFactor = (int) (1.4 * scaleFactor);
                        int height = (int) (scaleFactor);
                        listing.downloadImage(height * 2, 0);// no height restriction
                        Bitmap bmp = listing.decodeImage();
                        if (bmp != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    selectMarker(marker);
                                }
                            });
                        }
                    }
                }
            }.start();
        }

        /**
         * Always null, because getInfoWindow already returns the whole window.
         */
        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }


        /**
         * True only when a bubble has been built and its marker's info window is still open.
         */
        public boolean isMarkerShown() {
            return shownMarker != null && shownMarker.isInfoWindowShown();
        }

        public void hideBubble() {
            if (shownMarker != null)
                shownMarker.hideInfoWindow();
        }

    }

    /**
     * Background for the price pins, shading from a lighter tint at the bottom to a stronger one
     * at the top, with a highlight border. It must run after the brand colors are set.
     */
    protected void createBubbleBackground() {
        int solidColor = primaryColor;
        bubbleDrawable = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP, new int[]{ProjectUtil.adjustAlpha(solidColor, 17.0f), ProjectUtil
                .adjustAlpha(solidColor, 85.0f)});
        bubbleDrawable.setStroke(1, highlightColor);
        bubbleDrawable.setShape(GradientDrawable.RECTANGLE);
        bubbleDrawable.setCornerRadius(5);

    }

    /**
     * Map Layer view.
     */
    protected void applyMapLayer() {
        // The stored layer index 0, 1 or 2 selects the normal, hybrid or terrain map; any other
        // value changes nothing and is not tracked.
        int mapLayer = ProjectUtil.getSharedIntOrDefault(this, "maplayer", 0);
        String layerLogEvent = "";
        switch (mapLayer) {
            case 0:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                layerLogEvent = "Normal";
                break;
            case 1:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                layerLogEvent = "Satellite";
                break;
            case 2:
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                layerLogEvent = "Terrain";
                break;
            default:
                return;
        }
        Analytics.trackEvent("01-Search Results Map View", "Layers", layerLogEvent);
    }

    /**
     * The research button re-runs the search for the area currently on screen.
     */
    protected void setupResearchButton() {
        View btn = findViewById(AppResources.Ids.research);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                researchArea();
            }
        });
    }

    protected void hideResearchButton() {
        // Resetting lastPosition makes the pan detector take its next camera target as a new
        // reference point.
        lastPosition = null;
        View btn = findViewById(AppResources.Ids.research);
        if (btn != null) btn.setVisibility(View.GONE);
    }

    protected void showResearchButton() {
        View btn = findViewById(AppResources.Ids.research);
        if (btn != null) btn.setVisibility(View.VISIBLE);
    }

    /**
     * Show the count information and hide the next page
     */
    public void updateCountText() {
        // Shows a "showing N of M" line and displays the next-page control while fewer results are
        // loaded than the total; for example, 25 of 120 shows it.
        TextView countView = (TextView) findViewById(AppResources.Ids.count);
        View nextView = findViewById(AppResources.Ids.nextPage);
        countView.setText(getString(AppResources.Strings.showing_str) + " " + searchResults.countChildren()
                + " of " + searchResults.getCapacity() + " ");
        nextView.setVisibility(searchResults != null
                && searchResults.countChildren() < searchResults.getCapacity() ? View.VISIBLE
                : View.GONE);
    }

    /**
     * map.clear also removes polygons, polylines and the red pin, and the markers list is emptied
     * with it so indexes stay aligned. Nothing happens before the map exists.
     */
    protected void clearMarkers() {
        if (map != null) {
            map.clear();
            markers.clear();
        }
    }

    /**
     * Clears the map, leaves drawing mode and loads the next page of the same results in a
     * non-cancelable background task. It then reloads markers and fits the camera to them.
     */
    public void nextPage(View v) {
        Logger.logEvent("Load more results");
        clearMarkers();
        showDrawButton();

        Analytics.trackEvent("01-Search Results Map View", "Selected", "More Results");
        SplashSearch newPageSearch = new SplashSearch(this, 1, "Loading more....") {

            @Override
            protected void runSearch() {
                searchResults.loadNext();// next page
            }

			@Override
            protected void onSearchSuccess() {
                loadResults(false, true);
            }

        };
        newPageSearch.setCancelable(false);
        newPageSearch.startSearch();
    }


    /**
     * Searches the area now on screen. The top-right and bottom-left screen corners are turned
     * into the bounding coordinates before the map is cleared, and address, zip, city and state
     * are dropped so that only the bounds limit the search.
     */
    protected synchronized void researchArea() {
        Logger.logEvent("Map Research");
        Analytics.trackEvent("01-Search Results Map View", "Selected", "Research");
        showDrawButton();

        Projection projection = map.getProjection();
        Point rightPt = new Point(ProjectUtil.screenWidth, 0);
        LatLng rightLoc = projection.fromScreenLocation(rightPt);
        final double latTop = rightLoc.latitude;
        final double lngRight = rightLoc.longitude;
        // The bottom edge uses the map view's measured height, and the right edge uses
        // ProjectUtil.screenWidth.
        Point leftPt = new Point(0, findViewById(AppResources.Ids.mapView).getMeasuredHeight());
        LatLng leftLoc = projection.fromScreenLocation(leftPt);
        final double latBottom = leftLoc.latitude;
        final double lngLeft = leftLoc.longitude;

        SplashSearch newAreaSearch = new SplashSearch(this, 1, "Searching...") {
            SearchPage page = null;


            @Override
            protected void runSearch() {
                page = new SearchPage();
                searchService.removeExtraParam("address");
                searchService.removeExtraParam("zip");
                searchService.removeExtraParam("city");
                searchService.removeExtraParam("state");
                searchService.setBounds(latTop, lngRight, latBottom, lngLeft);
                searchService.search(8, 0, page, resultsPerPage);
            }

            @Override
            protected void onSearchSuccess() {
                if (!handleSearchError(page)) {
                    searchResults = page;
                    // Loading with animate false keeps the camera where the user panned it.
                    loadResults(false, false);
                }
            }
        };
        clearMarkers();
        map.clear();

        newAreaSearch.startSearch();

    }

    /**
     * Back first closes Street View, then an open bubble, and only then leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(AppResources.Ids.streetViewMapLayout).getVisibility() == View.VISIBLE) {
            findViewById(AppResources.Ids.mapView).setVisibility(View.VISIBLE);
            findViewById(AppResources.Ids.streetViewMapLayout).setVisibility(View.GONE);
        } else if (infoAdapter != null && infoAdapter.isMarkerShown()) {
            infoAdapter.hideBubble();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
    	// The camera listener is removed first, so the pan detector no longer reacts to camera
    	// moves after any of these actions.
    	map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) null);
        int viewId = v.getId();
        if (viewId == AppResources.Ids.headerAction)
            switchToList();
        else if (viewId == AppResources.Ids.drawButton) {
            // Drawing starts on an empty map, with the draw button hidden until finishDrawing or
            // showDrawButton brings it back.
            clearMarkers();
            Analytics.trackEvent("01-Search Results Map View", "Selected", "Draw");
            findViewById(AppResources.Ids.drawButton).setVisibility(View.GONE);// (ImageButton)
            startDrawing();
        } else if (viewId == AppResources.Ids.mapLayers) {
            Analytics.trackEvent("01-Search Results Map View", "Selected", "Layers");
            setLayers();
        } else
            super.onClick(v);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false while a search runs keeps the options menu from showing.
        if (SplashSearch.searchInProgress)
            return false;// do not allow
        // selection when
        // searching is going on
        super.onCreateOptionsMenu(menu);
        // The layers item (id 6) is added only once, even if the menu is rebuilt.
        if (menu.findItem(6) == null) {// layers menu item
            menu.add(Menu.NONE, 6, 6, "").setIcon(
                    AppResources.Drawables.menu_layers);

        }
        return true;

    }

    /**
     * Live preview of the stroke being drawn: the map is cleared and the whole drawnPoints list is
     * redrawn on every touch move.
     */
    protected void drawPolyline() {

        map.clear();

        int fillColor = primaryColor;
        if (!ProjectUtil.isDarkColor(fillColor))
            fillColor = Color.BLACK;
        PolylineOptions options = new PolylineOptions();
        options.addAll(drawnPoints);
        options.color(ProjectUtil.adjustAlpha(fillColor, 119.0f));
        options.width(5.0f);// width
        map.addPolyline(options);

    }

    protected void redrawDrawnArea() {
        map.clear();
        drawPolygon(drawnPoints);
        searchWithinPolygon(drawnPoints);
    }

    /**
     * Hands the current page to the list screen through the app cache under the "searchresults"
     * key, along with the search id and position. It then clears the activity stack above the list
     * screen and finishes this one.
     */
    protected void switchToList() {
        if (searchResults != null) {
            Logger.logEvent("Switching to List");

            Analytics.trackEvent("01-Search Results Map View", "Selected", "List");
            Analytics.trackEvent("01-Search Results Map View", "Change in View", "List");
            AppCache.getInstance().put("searchresults", searchResults);
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("defaultView", 0);// list view
            args.put("searchtype", searchResults.getSearchId());
            args.put("position", position);
            args.put("chacheParam", "searchresults");
            Intent i = ProjectUtil.createActivityIntent(SearchResultsMapNew.this, "CombinedResultScreen", args);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }

    /**
     * The dialog opens on the stored layer. Picking an entry saves its index and applies it at
     * once through applyMapLayer.
     */
    protected void setLayers() {
        Logger.logEvent("Map Layers");

        AlertDialog.Builder builder = new AlertDialog.Builder(SearchResultsMapNew.this).setCancelable(false);
        builder.setTitle(getString(AppResources.Strings.layers_str));
        builder.setInverseBackgroundForced(true);
        int current = ProjectUtil.getSharedIntOrDefault(this, "maplayer", 0);
        builder.setSingleChoiceItems(getResources().getTextArray(AppResources.Arrays.mapModeLabels), current, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // User picked a layer
                ProjectUtil.putSharedInt(SearchResultsMapNew.this, "maplayer", whichButton);
                applyMapLayer();
                dialog.cancel();
            }
        });
        builder.setNegativeButton(AppResources.Strings.cancel_str, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * A single Listing opens the result detail screen for its index. Any other node is treated as
     * a group: it is cached under "locationlist" and opened in the property list screen.
     */
    public void showDetails(final int index, final ListingNode selected) {

        Logger.logEvent("Select Listing: " + selected.formatAddress());

        Analytics.trackEvent("01-Search Results Map View", "Selected", "Details");

        if (selected instanceof Listing)// pic from results
            ProjectUtil.openSearchResult(SearchResultsMapNew.this, searchResults, index);
        else// group listing
        {
            AppCache.getInstance().put("locationlist", selected);
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("searchpos", index);
            args.put("chacheParam", "locationlist");
            ProjectUtil.startActivityWithExtras(SearchResultsMapNew.this, "AdvancedUIPropertyList", args, false);
        }
    }

    /**
     * Street View needs the bubble of the current position to be open. The panorama fragment comes
     * from the platform fragment manager and calls onStreetViewPanoramaReady when it is ready.
     */
    public void showStreetView(View v) {

        int numMarkers = markers != null ? markers.size() : -1;

        if (position == -1 || position >= numMarkers || !markers.get(position).isInfoWindowShown()) {
            ProjectUtil.showErrorAlertFinish(getString(AppResources.Strings.select_property_first), SearchResultsMapNew.this, false);
            return;
        }

        streetViewFragment = (StreetViewPanoramaFragment) getFragmentManager()
                .findFragmentById(AppResources.Ids.streetViewMap);
        streetViewFragment.getStreetViewPanoramaAsync(this);
    }

}
