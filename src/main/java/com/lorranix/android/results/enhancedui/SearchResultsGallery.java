/*
 * Builds a gallery screen for search results that shows one entry at a time: either a single
 * listing's photos, fields and collapsible sections, or a result page with its units drawn as
 * cards. Entries that have no data yet are queued by position and filled by a background loader
 * thread. That thread also prefetches the next entry and redraws the current one on the UI thread.
 * renderLayout rebuilds the whole screen from results, position and theme, and navigation, refresh
 * and onResume all lead back into it. The nested PhotoAdapter downloads and caches each position's
 * photo bytes on its own thread.
 */
package com.lorranix.android.results.enhancedui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lorranix.android.Logger;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.OptionCatalog;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.listing.ResultPage;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.results.PhotoShow;
import com.lorranix.android.results.PhotoView;
import com.lorranix.android.search.SaveSearch;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.ActionItem;
import com.lorranix.android.xml.ContentData;
import com.lorranix.android.xml.ContentHeader;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Header;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.OpenHouseSchedules;
import com.lorranix.android.xml.PropertyData;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.Share;
import com.lorranix.android.xml.SubHeader;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class SearchResultsGallery extends PhotoView {
    /**
     * The single background loader for listing details. A new thread is created only when this is
     * null or the previous thread is no longer alive.
     */
    private Thread photoLoaderThread = null;
    /**
     * Positions waiting for the loader. Because it is a Stack, the most recently queued position
     * is taken first, so the entry just navigated to is loaded before older requests.
     */
    private Stack<Integer> pendingPositions = new Stack();
    /**
     * Taken from the brand theme in renderLayout, with app resource colors as the fallback.
     * Section headers use the two colors swapped: text color as background and background color
     * for the title.
     */
    protected int backgroundColor;
    protected int textColor;
    /**
     * Shared gallery placeholder. PhotoAdapter.getView creates it the first time it is needed and
     * reuses it afterwards.
     */
    protected Bitmap placeholder = null;

    /**
     * Builds a centered row (gravity 17 is Gravity.CENTER) with a button. The button fetches the
     * next batch of units for the page in the background, appends them to the page, then redraws
     * the page.
     */
    private View createLoadMoreButton(final ResultPage page) {
        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = ProjectUtil.dpToPx(5.0F);
        params.setMargins(margin, margin, margin, margin);
        layout.setLayoutParams(params);
        layout.setGravity(17);
        Button button = new Button(this);
        button.setText(AppResources.Strings.load_more_units);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SplashSearch(SearchResultsGallery.this, 1, SearchResultsGallery.this.getString(AppResources.Strings.loading_more_units)) {
                    @Override
                    protected void onSearchSuccess() {
                        SearchResultsGallery.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Redraws through showDetails. That method empties the details
                                // container and rebuilds every card, so the new units and the
                                // load-more decision are both refreshed.
                                SearchResultsGallery.this.showDetails(SearchResultsGallery.this.position, page);
                            }
                        });
                    }

                    @Override
                    protected void runSearch() {
                        // Turns the number of loaded units into a zero-based page number at ten
                        // units per page, then requests the page after it. Example: 10 loaded
                        // gives (10 - 1) / 10 = 0, so page 1 is requested; 11 loaded gives 1, so
                        // page 2 is requested.
                        int pageIndex = page.countChildren();
                        pageIndex = (pageIndex - 1) / 10;
                        Log.i("PageCount:", "" + pageIndex);
                        Listing[] locations = SearchResultsGallery.this.session.getLocationProperties(page, SearchResultsGallery.this.position, pageIndex + 1, SearchResultsGallery.this.results.getSearchId());
                        // A null result adds nothing to the page.
                        if (locations != null) {
                            for (Listing listing : locations) {
                                page.appendChild(listing);
                            }
                        }

                    }
                }.startSearch();
            }
        });
        layout.addView(button);
        return layout;
    }

    /**
     * Chooses what the details area shows for a node. A null node shows nothing, a node without
     * data shows the progress indicator, a Listing gets its detail sections and a ResultPage gets
     * its unit cards. The container is emptied first, so each call replaces what was shown before.
     */
    private void showDetails(int position, ListingNode node) {
        View progress = this.findViewById(AppResources.Ids.progressXYZ);
        this.findViewById(AppResources.Ids.refresh);
        ViewGroup details = (ViewGroup)this.findViewById(AppResources.Ids.propertyDetails);
        details.removeAllViews();
        if (node != null) {
            if (node.isEmpty()) {
                progress.setVisibility(View.VISIBLE);
            } else {
                if (node instanceof Listing) {
                    progress.setVisibility(View.GONE);
                    this.showListingDetails((Listing)node, details);
                } else if (node instanceof ResultPage) {
                    progress.setVisibility(View.GONE);
                    this.addPageListings((ResultPage)node, details);
                }
            }
        }

    }

    /**
     * Renders a comparables page into a layout. It starts with a header row holding the first
     * comparable's bitmap scaled to 60 by 15 dp, then adds one table row per comparable built by
     * createAttachmentTable. A null or empty page adds nothing. Every child is cast to Listing, so
     * the page must hold only listings.
     */
    private void addComparables(ViewGroup layout, SearchPage node) {
        int count = 0;
        if (node != null) {
            count = node.countChildren();
        }

        if (count > 0) {
            TableLayout childLayout = new TableLayout(this);
            childLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TableLayout.LayoutParams params1 = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.setMargins(5, 5, 0, 0);
            LinearLayout headRow = new LinearLayout(this);
            LinearLayout.LayoutParams headparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            headparam.gravity = 3;
            headRow.setGravity(3);
            // getChild(0) is safe to call here because count > 0 was checked above. The header
            // image is left empty when that child has no bitmap.
            Bitmap image = node.getChild(0).getBitmap();
            ImageView ivw = new ImageView(this);
            if (image != null) {
                Bitmap bitmap1 = Bitmap.createScaledBitmap(image, ProjectUtil.dpToPx(60.0F), ProjectUtil.dpToPx(15.0F), false);
                ivw.setImageBitmap(bitmap1);
            }

            headRow.addView(ivw, headparam);
            childLayout.addView(headRow, params1);
            View attachmentRows = null;

            for(int i = 0; i < count; ++i) {
                TableRow row = new TableRow(this);
                row.setBackgroundColor(this.backgroundColor);
                attachmentRows = this.createAttachmentTable((Listing)node.getChild(i));
                row.addView(attachmentRows);
                childLayout.addView(row, params1);
            }

            layout.addView(childLayout);
        }

    }

    /**
     * Adds one indented text line per content string. This happens only when the display style is
     * exactly "Indented List"; any other style, or a null content, adds nothing.
     */
    private void addIndentedList(ViewGroup parent, ContentData request) {
        if (request != null && "Indented List".equals(request.getDisplayStyle())) {
            for (String property : request.getContentData()) {
                TextView textView = new TextView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(ProjectUtil.dpToPx(10.0F), ProjectUtil.dpToPx(2.0F), 0, 0);
                textView.setLayoutParams(params);
                textView.setTextColor(this.textColor);
                textView.setBackgroundColor(this.backgroundColor);
                textView.setTextSize((float)ProjectUtil.dpToPx(14.0F));
                textView.setText(property);
                parent.addView(textView);
            }
        }

    }

    /**
     * Appends one text line indented 20 dp. It also paints the parent with the background color so
     * the row blends with its container.
     */
    private void addTextRow(ViewGroup parent, String text) {
        TextView textView = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = ProjectUtil.dpToPx(20.0F);
        textView.setLayoutParams(params);
        parent.setBackgroundColor(this.backgroundColor);
        textView.setTextColor(this.textColor);
        textView.setText(text);
        textView.setTextSize(14.0F);
        parent.addView(textView);
    }

    /**
     * Adds a titled block for each property entry: element 0 is the title and the remaining
     * elements become the body. Entries whose title equals the property_desc string are skipped.
     * The method returns as soon as the iterator is exhausted, and a null list adds nothing.
     */
    private void addDetailRows(ViewGroup parent, List<String[]> propertyData) {
        if (propertyData != null) {
            Iterator iterator = propertyData.iterator();

            while(true) {
                while(true) {
                    String[] property;
                    do {
                        if (!iterator.hasNext()) {
                            return;
                        }

                        property = (String[])iterator.next();
                    } while(this.getString(AppResources.Strings.property_desc).equals(property[0]));

                    ViewGroup layout = (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, (ViewGroup)null);
                    layout.setBackgroundColor(this.backgroundColor);
                    View headerLayout = layout.findViewById(AppResources.Ids.headerLayout);
                    parent.setBackgroundColor(this.backgroundColor);
                    TextView title = (TextView)layout.findViewById(AppResources.Ids.header);
                    title.setText(property[0]);
                    headerLayout.setBackgroundColor(this.backgroundColor);
                    title.setTextColor(this.textColor);
                    title.setTextSize((float)ProjectUtil.dpToPx(18.0F));
                    ImageView image = (ImageView)layout.findViewById(AppResources.Ids.indicationImage);
                    image.setVisibility(View.GONE);
                    ViewGroup dataLayout = (ViewGroup)layout.findViewById(AppResources.Ids.dataLayout);
                    // The data area's own LayoutParams object is also passed when the whole block
                    // is added to parent, so the 8 dp bottom margin is set on that shared object.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)dataLayout.getLayoutParams();
                    params.bottomMargin = ProjectUtil.dpToPx(8.0F);
                    dataLayout.setBackgroundColor(this.backgroundColor);
                    // Joins elements 1 to n with newlines and then drops the final newline.
                    // Example: {"Heating", "Gas", "Forced air"} becomes "Gas" and "Forced air" on
                    // two lines. A one-element entry gets an empty text row, so the block still
                    // has a body.
                    StringBuilder detailText = new StringBuilder();
                    for(int j = 1; j < property.length; j++){
                        detailText.append(property[j]).append('\n');
                    }
                    if(detailText.length() > 0){
                        this.addTextRow(dataLayout, detailText.substring(0, detailText.length()-1));
                    }else{
                        this.addTextRow(dataLayout, "");
                    }

                    parent.addView(layout, params);
                }
            }
        }

    }

    /**
     * Appends the disclaimer view after bindListingHeader has bound the node's data into it.
     */
    private void addDisclaimer(ListingNode page, ViewGroup layout) {
        ViewGroup disclaimer = (ViewGroup)View.inflate(this, AppResources.LayoutIds.disclimer_view, (ViewGroup)null);
        layout.addView(this.bindListingHeader(page, disclaimer));
    }

    /**
     * Lists a result page's loaded units as cards, each opening its own result when tapped. A
     * load-more button follows only when the page's capacity exceeds the loaded count, and the
     * disclaimer comes last. Example: capacity 25 with 10 loaded shows the button; 25 loaded does
     * not.
     */
    private void addPageListings(final ResultPage page, ViewGroup parent) {
        int childCount = page.countChildren();

        for(int i = 0; i < childCount; ++i) {
            final Listing location = (Listing)page.getChild(i);
            View childVew = this.createListingView(i, location);
            childVew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SearchResultsGallery.this.openResult(page, location);
                }
            });
            parent.addView(childVew);
        }

        if (page.getCapacity() > childCount) {
            View loadMoreBtn = this.createLoadMoreButton(page);
            parent.addView(loadMoreBtn);
        }

        this.addDisclaimer(page, parent);
    }

    /**
     * Fills one unit card from a listing: size, thumbnail, badges, address, attribute texts,
     * lister, brand logo and area. w is ProjectUtil.dpToPx(120). It sets both sides of the card's
     * square detail area and is also the thumbnail height the card expects.
     */
    private void bindListingCard(final Listing location, View childVew) {
        ViewGroup detailLayout = (ViewGroup)childVew.findViewById(AppResources.Ids.detailLayout);
        int w = ProjectUtil.dpToPx(120.0F);
        detailLayout.getLayoutParams().height = w;
        detailLayout.getLayoutParams().width = w;
        ImageView iv = (ImageView)childVew.findViewById(AppResources.Ids.ResultThumbnail);
        View progressBarLayout = childVew.findViewById(AppResources.Ids.progressBarLayout);
        TextView price = (TextView)childVew.findViewById(AppResources.Ids.price);
        TextView street = (TextView)childVew.findViewById(AppResources.Ids.street);
        TextView cityState = (TextView)childVew.findViewById(AppResources.Ids.cityState);
        TextView beds = (TextView)childVew.findViewById(AppResources.Ids.beds);
        TextView baths = (TextView)childVew.findViewById(AppResources.Ids.baths);
        TextView sqft = (TextView)childVew.findViewById(AppResources.Ids.sqft);
        TextView lister = (TextView)childVew.findViewById(AppResources.Ids.ResultLister);
        ImageView brandLogo = (ImageView)childVew.findViewById(AppResources.Ids.ResultBRLogo);
        TextView distance = (TextView)childVew.findViewById(AppResources.Ids.ResultDistance);
        TextView unit = (TextView)childVew.findViewById(AppResources.Ids.unit);
        Indicators ind = location.getExtraIndicators();
        Collection<Indicator> indicators = null;
        if (ind != null) {
            indicators = ind.getIndicators();
        }

        View openHouse = childVew.findViewById(AppResources.Ids.openHouse);
        View priceReduced = childVew.findViewById(AppResources.Ids.priceReduced);
        View newListing = childVew.findViewById(AppResources.Ids.newListing);
        // Hides all three badges before scanning, so only indicator types that are actually
        // present turn them back on.
        openHouse.setVisibility(View.GONE);
        priceReduced.setVisibility(View.GONE);
        newListing.setVisibility(View.GONE);
        if (indicators != null && indicators.size() > 0) {
            Iterator iterator = indicators.iterator();

            // Scans the indicators with case-insensitive type checks. "PR" and "NL" show their
            // badges as they pass. Each "OH" shows the open-house view and sets its text to that
            // indicator's message, so the last "OH" message is the one displayed. The scan ends
            // when the iterator runs out.
            indicatorLoop:
            while(true) {
                Indicator inicator;
                do {
                    if (!iterator.hasNext()) {
                        break indicatorLoop;
                    }

                    inicator = (Indicator)iterator.next();
                    if ("PR".equalsIgnoreCase(inicator.getType())) {
                        priceReduced.setVisibility(View.VISIBLE);
                    } else if ("NL".equalsIgnoreCase(inicator.getType())) {
                        newListing.setVisibility(View.VISIBLE);
                    }
                } while(!"OH".equalsIgnoreCase(inicator.getType()));

                openHouse.setVisibility(View.VISIBLE);
                if (openHouse instanceof TextView) {
                    ((TextView)openHouse).setText(inicator.getMessage());
                }
            }
        }

        int rh = w;
        Bitmap image = location.decodeImage();
        // A cached image is used only if its height already equals the card height. Otherwise the
        // card shows the downloading bitmap and the progress overlay, and loadThumbnail fetches a
        // 120-by-120 image in the background.
        if (image == null || image.getHeight() != rh) {
            iv.getLayoutParams().height = rh;
            iv.getLayoutParams().width = w;
            iv.setImageBitmap(ProjectUtil.downloadingBitmap);
            if (progressBarLayout != null) {
                progressBarLayout.setVisibility(View.VISIBLE);
            }

            this.loadThumbnail(location, iv, progressBarLayout);
        } else {
            iv.getLayoutParams().height = rh;
            iv.getLayoutParams().width = w;
            iv.setImageBitmap(location.decodeImage());
            if (progressBarLayout != null) {
                progressBarLayout.setVisibility(View.GONE);
            }
        }

        price.setText(location.getPrice());
        street.setText(location.getStreet());
        cityState.setText(location.getCity() + ", " + location.getState());
        DisplayAttributes attributes = location.getAttributes();
        if (attributes == null) {
            location.getContact();
        }

        String agent = null;
        if (location != null) {
            agent = location.getAgent();
        }

        String iBeds = null;
        String iBaths = null;
        String iSqft = null;
        if (attributes != null) {
            iBeds = attributes.getBeds();
            iBaths = attributes.getBaths();
            iSqft = attributes.getSqft();
        }

        // 8 is View.GONE and 0 is View.VISIBLE. Each field below starts hidden and becomes visible
        // only when it has a value.
        int visibility = 8;
        if (agent != null && agent.length() > 0) {
            // The agent value appears on the unit line as the units label, a colon and the value.
            unit.setText(this.getString(AppResources.Strings.units_str) + ":" + agent);
            visibility = 0;
        }

        unit.setVisibility(visibility);
        visibility = 8;
        if (iBeds != null) {
            beds.setText(iBeds != null ? iBeds + " " + this.getString(AppResources.Strings.beds_str) : "");
            visibility = 0;
        }

        beds.setVisibility(visibility);
        visibility = 8;
        if (iBaths != null) {
            baths.setText(iBaths + " " + this.getString(AppResources.Strings.baths_str));
            visibility = 0;
        }

        baths.setVisibility(visibility);
        visibility = 8;
        if (iSqft != null) {
            sqft.setText(iSqft + " " + this.getString(AppResources.Strings.sqft));
            visibility = 0;
            sqft.setVisibility(View.VISIBLE);
        } else {
            sqft.setVisibility(View.GONE);
        }

        String listedBy = location.getDetail();
        if (listedBy != null) {
            lister.setText(listedBy);
            lister.setVisibility(View.VISIBLE);
        } else {
            lister.setVisibility(View.GONE);
        }

        visibility = 8;
        // The brand logo shows only when the listing is selected and has a bitmap.
        if (location.isSelected() && location.getBitmap() != null) {
            brandLogo.setImageBitmap(location.getBitmap());
            visibility = 0;
        }

        brandLogo.setVisibility(visibility);
        String dist = location.getArea();
        distance.setText(dist == null ? null : dist);
    }

    /**
     * Builds a listing's full detail view in a fixed order: photo gallery adapter, property
     * headers, open-house rows, then the name, description, features and square-footage sections,
     * and the disclaimer last.
     */
    private void showListingDetails(Listing listing, ViewGroup layout) {
        layout.removeAllViews();
        this.createGallery(listing);
        this.addPropertyHeaders(listing, layout);
        this.addOpenHouseSection(listing, layout);
        this.showFeatures(listing, layout);
        this.addDisclaimer(listing, layout);
    }

    /**
     * Adds a header titled with the square-footage text; no header is added when that text is null
     * or empty. This method puts no content under it. Only HeaderToggleListener fills it, fetching
     * comparables on the first expand. showFeatures passes expanded as false.
     */
    private void addSquareFootageSection(final Listing parent, ViewGroup parentLayout, boolean expanded) {
        String squareFootage = parent.getSquareFootage();
        if (squareFootage != null && squareFootage.length() > 0) {
            final ViewGroup header = (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, (ViewGroup)null);
            header.setBackgroundColor(this.backgroundColor);
            final ViewGroup headerLayout = (ViewGroup)header.findViewById(AppResources.Ids.headerLayout);
            // The header strip uses the inverted colors that the other section headers also use.
            headerLayout.setBackgroundColor(this.textColor);
            TextView title = (TextView)header.findViewById(AppResources.Ids.header);
            title.setTextColor(this.backgroundColor);
            title.setText(squareFootage);
            title.setTextSize((float)ProjectUtil.dpToPx(20.0F));
            final ImageView indicator = (ImageView)header.findViewById(AppResources.Ids.indicationImage);
            indicator.setImageDrawable(this.getResources().getDrawable(expanded ? AppResources.Drawables.collapse : AppResources.Drawables.expand));
            headerLayout.setOnClickListener(new HeaderToggleListener(this, expanded, header, indicator, parent));
            parentLayout.addView(header);
        }

    }

    /**
     * Fetches the brand's share content for the listing in the background, using the "O" type and
     * the default theme's brand code. It then opens the calendar editor for the chosen schedule. A
     * null response leaves share null, and the event is still created without share text.
     */
    private void addOpenHouseEvent(final Listing parent, final String title, final OpenHouseSchedules schedule) {
        new SplashSearch(this, 1, this.getString(AppResources.Strings.loading)) {
            Share share = null;

            @Override
            protected void onSearchSuccess() {
                SearchResultsGallery.this.insertCalendarEvent(parent, title, schedule, this.share);
            }

            @Override
            protected void runSearch() {
                Response emaileResp = SearchResultsGallery.this.session.getEmailListingBody(parent.getListingUrl(), "O", SearchResultsGallery.this.defaultBrandTheme.getBrandCode());
                this.share = emaileResp != null ? emaileResp.getShare() : null;
            }
        }.startSearch();
    }

    /**
     * Opens the system calendar editor pre-filled for one open-house schedule. Start and end times
     * are parsed with the "yyyy-MM-dd HH:mm" pattern. If either time fails to parse, the error is
     * logged and no editor opens.
     */
    private void insertCalendarEvent(Listing parent, String title, OpenHouseSchedules schedule, Share brandShare) {
        try {
            Analytics.trackEvent("01-Open House", "Where", "Gallery");
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Intent intent = new Intent("android.intent.action.EDIT");
            intent.setType("vnd.android.cursor.item/event");
            Log.i("Start Date", schedule.getStartTime() + ":" + df.parse(schedule.getStartTime()).toString());
            intent.putExtra("beginTime", df.parse(schedule.getStartTime()).getTime());
            intent.putExtra("allDay", false);
            String notes = schedule.getRemarks();
            if (notes != null && notes.length() > 0) {
                notes = "\n\nNote: " + notes;
            }

            String share = null;
            String shareMessage = null;
            if (brandShare != null) {
                shareMessage = brandShare.getMessage();
                share = brandShare.getUrl();
            }

            // The description is the share message, then the share URL joined directly to it, then
            // the remarks after a blank line and "Note: ". Null parts become empty. Example:
            // message "Call ", URL "u" and remarks "Gate" give "Call u", a blank line, then "Note:
            // Gate".
            intent.putExtra("description", (shareMessage == null ? "" : shareMessage) + "" + (share == null ? "" : share) + (notes == null ? "" : notes));
            intent.putExtra("eventLocation", parent.formatAddress());
            Log.i("End Date", schedule.getStartTime() + ":" + df.parse(schedule.getEndTime()).toString());
            intent.putExtra("endTime", df.parse(schedule.getEndTime()).getTime());
            intent.putExtra("title", title);
            this.startActivity(intent);
        } catch (ParseException e) {
            Logger.log(Logger.describeError(e));
        }

    }

    /**
     * Package-level entry point that lets HeaderToggleListener render comparables through the
     * private addComparables.
     */
    void addComparablesTo(ViewGroup info, SearchPage comparables) {
        this.addComparables(info, comparables);
    }

    /**
     * Builds a two-column label/value table, with element 0 on the left and element 1 on the
     * right. Null or short arrays get empty strings. The value column has weight 1 so it fills the
     * remaining width. A null list adds no table at all.
     */
    private void addDetailTable(ViewGroup parent, List<String[]> attachments) {
        TableLayout detailsTable = new TableLayout(this);
        detailsTable.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        detailsTable.setBackgroundColor(this.backgroundColor);
        if (attachments != null) {
            Iterator iterator = attachments.iterator();

            while(iterator.hasNext()) {
                String[] datum = (String[])iterator.next();
                TableLayout.LayoutParams params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(5, 2, 0, 0);
                TableRow baths = new TableRow(this);
                baths.setBackgroundColor(this.backgroundColor);
                baths.setLayoutParams(params);
                TextView textAttrib = new TextView(this);
                textAttrib.setGravity(3);
                String attrib = datum != null && datum.length > 0 ? datum[0] : "";
                textAttrib.setText(attrib);
                textAttrib.setTextColor(this.textColor);
                textAttrib.setTextSize((float)ProjectUtil.dpToPx(14.0F));
                textAttrib.setLayoutParams(new android.widget.TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                textAttrib.setSingleLine(false);
                baths.addView(textAttrib);
                TextView textAttribType = new TextView(this);
                textAttribType.setGravity(3);
                textAttribType.setTextSize((float)ProjectUtil.dpToPx(14.0F));
                attrib = datum != null && datum.length > 1 ? datum[1] : "";
                textAttribType.setText(attrib);
                textAttribType.setTextColor(this.textColor);
                android.widget.TableRow.LayoutParams lm = new android.widget.TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
                lm.leftMargin = 4;
                textAttribType.setLayoutParams(lm);
                textAttribType.setSingleLine(false);
                baths.addView(textAttribType);
                detailsTable.addView(baths);
            }

            parent.addView(detailsTable);
        }

    }

    /**
     * Adds the listing's expandable sections. Name, description and features start open; square
     * footage starts closed.
     */
    private void showFeatures(Listing listing, ViewGroup layout) {
        this.addNameHeader(listing, layout, true);
        this.addDescriptionSection(listing, layout, true);
        this.addFeaturesSection(listing, layout, true);
        this.addSquareFootageSection(listing, layout, false);
    }

    /**
     * Shows the entries of the photos list as detail rows under the additional-features header; no
     * header is added when the list is null or empty. The click listener keeps its own expanded
     * flag, starting from the given value. It rebuilds the rows on every expand, because
     * collapsing removes them.
     */
    private void addFeaturesSection(final Listing parent, ViewGroup parentLayout, final boolean expanded) {
        final List attachments = parent.photos;
        if (attachments != null && attachments.size() > 0) {
            final ViewGroup header = (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, (ViewGroup)null);
            header.setBackgroundColor(this.backgroundColor);
            final ViewGroup headerLayout = (ViewGroup)header.findViewById(AppResources.Ids.headerLayout);
            headerLayout.setBackgroundColor(this.textColor);
            TextView title = (TextView)header.findViewById(AppResources.Ids.header);
            title.setTextColor(this.backgroundColor);
            title.setText(AppResources.Strings.additional_features);
            title.setTextSize((float)ProjectUtil.dpToPx(20.0F));
            final ImageView indicator = (ImageView)header.findViewById(AppResources.Ids.indicationImage);
            indicator.setImageDrawable(this.getResources().getDrawable(expanded ? AppResources.Drawables.collapse : AppResources.Drawables.expand));
            final ViewGroup dataLayout = (ViewGroup)header.findViewById(AppResources.Ids.dataLayout);
            if (expanded) {
                this.addDetailRows(dataLayout, attachments);
            } else {
                dataLayout.removeAllViews();
            }

            headerLayout.setOnClickListener(new View.OnClickListener() {
                boolean isExpanded = expanded;

                @Override
                public void onClick(View view) {
                    this.isExpanded = !this.isExpanded;
                    indicator.setImageDrawable(SearchResultsGallery.this.getResources().getDrawable(this.isExpanded ? AppResources.Drawables.collapse : AppResources.Drawables.expand));
                    if (this.isExpanded) {
                        SearchResultsGallery.this.addDetailRows(dataLayout, attachments);
                    } else {
                        dataLayout.removeAllViews();
                    }

                }
            });
            parentLayout.addView(header);
        }

    }

    /**
     * Pushes the position onto the loader stack. If no loader thread is alive, it also starts one.
     * The method holds the activity's monitor, the same lock startLoader uses.
     */
    private synchronized void queuePhotoLoad(int position) {
        if (this.photoLoaderThread != null && this.photoLoaderThread.isAlive()) {
            this.pendingPositions.push(position);
        } else {
            this.pendingPositions.push(position);
            this.startLoader();
        }
    }

    /**
     * Uses the first photos entry as the description: element 0 is the header title and element 1
     * is the body. The section appears only when both elements exist. The photos list must not be
     * null here, because its size is read directly.
     */
    private void addDescriptionSection(final Listing parent, ViewGroup parentLayout, final boolean expanded) {
        String[] desc = null;
        if (parent.photos.size() > 0) {
            desc = parent.photos.get(0);
        }

        if (desc != null && desc.length > 1) {
            final ViewGroup header = (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, (ViewGroup)null);
            header.setBackgroundColor(this.backgroundColor);
            final ViewGroup headerLayout = (ViewGroup)header.findViewById(AppResources.Ids.headerLayout);
            headerLayout.setBackgroundColor(this.textColor);
            TextView title = (TextView)header.findViewById(AppResources.Ids.header);
            title.setTextColor(this.backgroundColor);
            title.setText(desc[0]);
            title.setTextSize((float)ProjectUtil.dpToPx(20.0F));
            final ImageView indicator = (ImageView)header.findViewById(AppResources.Ids.indicationImage);
            indicator.setImageDrawable(this.getResources().getDrawable(expanded ? AppResources.Drawables.collapse : AppResources.Drawables.expand));
            final ViewGroup dataLayout = (ViewGroup)header.findViewById(AppResources.Ids.dataLayout);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)dataLayout.getLayoutParams();
            params.bottomMargin = ProjectUtil.dpToPx(15.0F);
            if (expanded) {
                this.addTextRow(dataLayout, desc[1]);
            } else {
                dataLayout.removeAllViews();
            }

            // This final copy lets the click listener add the same body text again after a
            // collapse has removed it.
            final String[] fdesc = desc;
            headerLayout.setOnClickListener(new View.OnClickListener() {
                boolean isExpanded = expanded;

                @Override
                public void onClick(View view) {
                    this.isExpanded = !this.isExpanded;
                    indicator.setImageDrawable(SearchResultsGallery.this.getResources().getDrawable(this.isExpanded ? AppResources.Drawables.collapse : AppResources.Drawables.expand));
                    if (this.isExpanded) {
                        SearchResultsGallery.this.addTextRow(dataLayout, fdesc[1]);
                    } else {
                        dataLayout.removeAllViews();
                    }

                }
            });
            parentLayout.addView(header);
        }

    }

    /**
     * Adds the listing's name header, whose body is a label/value table of the attachments. The
     * body is built now if expanded and rebuilt on each expand using the listener's own flag.
     * Unlike the other sections, this header is added even when attachments are null, leaving the
     * body empty.
     */
    private void addNameHeader(final Listing location, ViewGroup parentLayout, final boolean expanded) {
        final ViewGroup header = (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, (ViewGroup)null);
        header.setBackgroundColor(this.backgroundColor);
        final ViewGroup headerLayout = (ViewGroup)header.findViewById(AppResources.Ids.headerLayout);
        headerLayout.setBackgroundColor(this.textColor);
        TextView title = (TextView)header.findViewById(AppResources.Ids.header);
        title.setTextColor(this.backgroundColor);
        title.setText(location.getName());
        title.setTextSize((float)ProjectUtil.dpToPx(20.0F));
        final ImageView indicator = (ImageView)header.findViewById(AppResources.Ids.indicationImage);
        indicator.setImageDrawable(this.getResources().getDrawable(expanded ? AppResources.Drawables.collapse : AppResources.Drawables.expand));
        final ViewGroup dataLayout = (ViewGroup)header.findViewById(AppResources.Ids.dataLayout);
        ((LinearLayout.LayoutParams)dataLayout.getLayoutParams()).leftMargin = ProjectUtil.dpToPx(15.0F);
        ((LinearLayout.LayoutParams)dataLayout.getLayoutParams()).bottomMargin = ProjectUtil.dpToPx(15.0F);
        if (expanded) {
            this.addDetailTable(dataLayout, location.attachments);
        } else {
            dataLayout.removeAllViews();
        }

        headerLayout.setOnClickListener(new View.OnClickListener() {
            boolean isExpanded = expanded;

            @Override
            public void onClick(View view) {
                this.isExpanded = !this.isExpanded;
                indicator.setImageDrawable(SearchResultsGallery.this.getResources().getDrawable(this.isExpanded ? AppResources.Drawables.collapse : AppResources.Drawables.expand));
                if (this.isExpanded) {
                    SearchResultsGallery.this.addDetailTable(dataLayout, location.attachments);
                } else {
                    dataLayout.removeAllViews();
                }

            }
        });
        parentLayout.addView(header);
    }

    /**
     * Renders sub-headers in list order. Those of type "action" (any case) become an image button
     * with no title or toggle. All others become collapsible titled blocks whose expanded state is
     * stored on the sub-header object, so it carries over when the same objects are rendered
     * again.
     */
    private void addSubHeaders(ViewGroup parentLayout, List<SubHeader> subHeaders) {
        if (subHeaders != null) {
            Iterator iterator = subHeaders.iterator();

            while(true) {
                while(true) {
                    while(true) {
                        ViewGroup header;
                        while(iterator.hasNext()) {
                            final SubHeader header1 = (SubHeader)iterator.next();
                            if ("action".equalsIgnoreCase(header1.getType())) {
                                header = (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, (ViewGroup)null);
                                header.setBackgroundColor(this.backgroundColor);
                                View headerLayout = header.findViewById(AppResources.Ids.headerLayout);
                                headerLayout.setBackgroundColor(this.backgroundColor);
                                View title = header.findViewById(AppResources.Ids.header);
                                title.setVisibility(View.GONE);
                                View image = header.findViewById(AppResources.Ids.indicationImage);
                                image.setVisibility(View.INVISIBLE);
                                View actionImageLayout = header.findViewById(AppResources.Ids.actionImageLayout);
                                actionImageLayout.setVisibility(View.VISIBLE);
                                ImageView actionImage = (ImageView)header.findViewById(AppResources.Ids.actionImage);
                                final ActionItem actionItem = header1.getActionItem();
                                if (actionItem != null && actionItem.getImage() != null) {
                                    // Glide loads the action image asynchronously and shows the
                                    // login_header drawable until it arrives. When the item or its
                                    // image is missing, nothing is loaded into the view.
                                    Glide.with(this).load(actionItem.getImage().getImageURLWithHeightAndWidth()).placeholder(AppResources.Drawables.login_header).into(actionImage);
                                }
                                actionImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        String type = actionItem.getType();
                                        String url;
                                        // Routes by action type, ignoring case. WEBVIEW and
                                        // WEB_VIEW_NO_HEADER open the in-app web view, with the
                                        // last flag true only for WEBVIEW. BROWSER opens the value
                                        // externally, PHONE dials it, and any other type does
                                        // nothing.
                                        if (!"WEBVIEW".equalsIgnoreCase(type) && !"WEB_VIEW_NO_HEADER".equalsIgnoreCase(type)) {
                                            if ("BROWSER".equalsIgnoreCase(type)) {
                                                url = actionItem.getActionvalue();
                                                ProjectUtil.openInBrowser(SearchResultsGallery.this, url);
                                            } else if ("PHONE".equalsIgnoreCase(type)) {
                                                ProjectUtil.dialPhone(actionItem.getActionvalue(), SearchResultsGallery.this);
                                            }
                                        } else {
                                            url = actionItem.getActionvalue();
                                            ProjectUtil.openWebViewScreen(SearchResultsGallery.this, url, false, "WEBVIEW".equalsIgnoreCase(type));
                                        }

                                    }
                                });
                            } else {
                                header = (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, (ViewGroup)null);
                                header.setBackgroundColor(this.backgroundColor);
                                header.findViewById(AppResources.Ids.headerLayout).setBackgroundColor(this.backgroundColor);
                                TextView title = (TextView)header.findViewById(AppResources.Ids.header);
                                title.setTextColor(this.textColor);
                                title.setText(header1.getDisplayName());
                                title.setTextSize((float)ProjectUtil.dpToPx(18.0F));
                                final ImageView indicator = (ImageView)header.findViewById(AppResources.Ids.indicationImage);
                                indicator.setImageDrawable(this.getResources().getDrawable(header1.isExpanded() ? AppResources.Drawables.collapse : AppResources.Drawables.expand));
                                final ViewGroup dataLayout = (ViewGroup)header.findViewById(AppResources.Ids.dataLayout);
                                ((LinearLayout.LayoutParams)dataLayout.getLayoutParams()).leftMargin = ProjectUtil.dpToPx(25.0F);
                                // Content is built only when the block starts expanded; collapsed
                                // blocks start empty and the click listener fills them.
                                if (header1.isExpanded()) {
                                    this.addContentHeaders(dataLayout, header1.getContentHeader());
                                } else {
                                    dataLayout.removeAllViews();
                                }

                                header.findViewById(AppResources.Ids.headerLayout).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Each tap is tracked under the sub-header's display name
                                        // before the stored state flips.
                                        Analytics.trackEvent("01-Search results Photo/Gallery View", "Selected", header1.getDisplayName());
                                        header1.setExpanded(!header1.isExpanded());
                                        indicator.setImageDrawable(SearchResultsGallery.this.getResources().getDrawable(header1.isExpanded() ? AppResources.Drawables.collapse : AppResources.Drawables.expand));
                                        if (header1.isExpanded()) {
                                            SearchResultsGallery.this.addContentHeaders(dataLayout, header1.getContentHeader());
                                        } else {
                                            dataLayout.removeAllViews();
                                        }

                                    }
                                });
                            }

                            parentLayout.addView(header);
                        }

                        return;
                    }
                }
            }
        }

    }

    /**
     * Adds one tappable open-house header for each indicator whose type is exactly "OH". Extra
     * indicators are read first, and the regular ones only when the extras are null. Tapping
     * expands nothing; it passes the indicator to handleAction, which offers its schedules for the
     * calendar.
     */
    private void addOpenHouseSection(final Listing parent, ViewGroup parentLayout) {
        Indicators indicators = parent.getExtraIndicators();
        if (indicators == null) {
            indicators = parent.getIndicators();
        }

        if (indicators != null) {
            Iterator iterator = indicators.getIndicators().iterator();

            while(true) {
                while(iterator.hasNext()) {
                    final Indicator indicator = (Indicator)iterator.next();
                    if ("OH".equals(indicator.getType())) {
                        ViewGroup header = (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, (ViewGroup)null);
                        header.setBackgroundColor(this.backgroundColor);
                        ViewGroup headerLayout = (ViewGroup)header.findViewById(AppResources.Ids.headerLayout);
                        headerLayout.setBackgroundColor(this.textColor);
                        TextView title = (TextView)header.findViewById(AppResources.Ids.header);
                        title.setTextColor(this.backgroundColor);
                        title.setText(AppResources.Strings.open_house_str);
                        title.setTextSize((float)ProjectUtil.dpToPx(20.0F));
                        ImageView indicatorImage = (ImageView)header.findViewById(AppResources.Ids.indicationImage);
                        indicatorImage.setImageDrawable(this.getResources().getDrawable(AppResources.Drawables.expand));
                        headerLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SearchResultsGallery.this.handleAction(parent, indicator);
                            }
                        });
                        parentLayout.addView(header);
                    }
                }

                return;
            }
        }

    }

    /**
     * Builds the table for one comparable: the formatted address in bold, then one row per
     * attachment whose label and value columns are each weighted 1 so they share the width. With a
     * null location or no attachments, the table comes back empty but still takes a row in
     * addComparables.
     */
    private View createAttachmentTable(Listing location) {
        TableLayout attachmentTable = new TableLayout(this);
        attachmentTable.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (location != null && location.attachments != null && location.attachments.size() > 0) {
            Iterator iterator = location.attachments.iterator();
            TextView contactTitle = new TextView(this);
            contactTitle.setText(location.formatAddress());
            contactTitle.setTextSize(14.0F);
            contactTitle.setTextColor(this.textColor);
            contactTitle.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            contactTitle.setTypeface(Typeface.DEFAULT_BOLD);
            attachmentTable.addView(contactTitle);

            while(iterator.hasNext()) {
                String[] datum = (String[])iterator.next();
                TableRow baths = new TableRow(this);
                baths.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                baths.setBackgroundColor(this.backgroundColor);
                TextView textAttrib = new TextView(this);
                textAttrib.setGravity(3);
                String attrib = datum != null && datum.length > 0 ? datum[0] : "";
                textAttrib.setText(attrib);
                textAttrib.setTextColor(this.textColor);
                textAttrib.setTextSize(14.0F);
                textAttrib.setLayoutParams(new android.widget.TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                textAttrib.setSingleLine(false);
                baths.addView(textAttrib);
                TextView textAttribType = new TextView(this);
                textAttribType.setGravity(3);
                attrib = datum != null && datum.length > 1 ? datum[1] : "";
                textAttribType.setText(attrib);
                textAttribType.setTextColor(this.textColor);
                textAttribType.setTextSize(14.0F);
                android.widget.TableRow.LayoutParams lm = new android.widget.TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
                lm.leftMargin = 4;
                textAttribType.setLayoutParams(lm);
                textAttribType.setSingleLine(false);
                baths.addView(textAttribType);
                attachmentTable.addView(baths);
            }
        }

        return attachmentTable;
    }

    /**
     * Lists content headers vertically. Each one gets a bold title, followed by a container
     * indented 10 dp with 15 dp below it, which addIndentedList fills. The parent must be a
     * LinearLayout, since it is cast to force vertical orientation.
     */
    private void addContentHeaders(ViewGroup parent, List<ContentHeader> headers) {
        if (headers != null) {
            ((LinearLayout)parent).setOrientation(LinearLayout.VERTICAL);
            Iterator iterator = headers.iterator();

            while(iterator.hasNext()) {
                ContentHeader header = (ContentHeader)iterator.next();
                TextView textView = new TextView(this);
                textView.setTextColor(this.textColor);
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                textView.setTextSize((float)ProjectUtil.dpToPx(16.0F));
                textView.setText(header.getDisplayName());
                parent.addView(textView);
                LinearLayout dataLayout = new LinearLayout(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(ProjectUtil.dpToPx(10.0F), 0, 0, ProjectUtil.dpToPx(15.0F));
                dataLayout.setOrientation(LinearLayout.VERTICAL);
                this.addIndentedList(dataLayout, header.getCdata());
                parent.addView(dataLayout, params);
            }
        }

    }

    /**
     * Shows the entry at the current position: header fields, badges, photo gallery and details.
     * An entry without data is also queued for the loader, which redraws it when done. The
     * position is then written to SearchResultsActivity.selectedPosition, so onResume sees no
     * change and does not render again.
     */
    private void showListing(ListingNode location) {
        this.bindListingFields(location);
        this.updateIndicatorViews(location);
        this.createGallery(location);
        this.showDetails(this.position, location);
        if (location.isEmpty()) {
            this.queuePhotoLoad(this.position);
        }

        SearchResultsActivity.selectedPosition = this.position;
    }

    /**
     * Adds a collapsible block for each property-data header and stores the expanded state on the
     * header object. A header whose required action is "AUTHENTICATE" toggles only when the
     * current session id matches the authenticated session, ignoring case. Otherwise tapping opens
     * ProAuthenticate with request code 2 and the block stays as it was.
     */
    private void addPropertyHeaders(final Listing parent, ViewGroup parentLayout) {
        PropertyData propertyData = parent.getPropertyData();
        if (propertyData != null) {
            Iterator iterator = propertyData.getHeaders().iterator();

            while(iterator.hasNext()) {
                final Header header = (Header)iterator.next();
                final ViewGroup phDataLayout = (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, (ViewGroup)null);
                phDataLayout.setBackgroundColor(this.backgroundColor);
                ViewGroup headerLayout = (ViewGroup)phDataLayout.findViewById(AppResources.Ids.headerLayout);
                headerLayout.setBackgroundColor(this.textColor);
                TextView title = (TextView)phDataLayout.findViewById(AppResources.Ids.header);
                title.setTextColor(this.backgroundColor);
                title.setText(header.getDisplayName());
                title.setTextSize((float)ProjectUtil.dpToPx(20.0F));
                final ImageView indicator = (ImageView)phDataLayout.findViewById(AppResources.Ids.indicationImage);
                indicator.setImageDrawable(this.getResources().getDrawable(header.isExpanded() ? AppResources.Drawables.collapse : AppResources.Drawables.expand));
                final ViewGroup dataLayout = (ViewGroup)phDataLayout.findViewById(AppResources.Ids.dataLayout);
                if (header.isExpanded()) {
                    this.addSubHeaders(dataLayout, header.getSubHeaders());
                } else {
                    dataLayout.removeAllViews();
                }

                headerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.trackEvent("01-Search results Photo/Gallery View", "Selected", "Pro Information");
                        if (!"AUTHENTICATE".equals(header.getRequiredaction()) || DataProvider.jsessionId.equalsIgnoreCase(DataProvider.authenticatedSession)) {
                            header.setExpanded(!header.isExpanded());
                            indicator.setImageDrawable(SearchResultsGallery.this.getResources().getDrawable(header.isExpanded() ? AppResources.Drawables.collapse : AppResources.Drawables.expand));
                            if (header.isExpanded()) {
                                SearchResultsGallery.this.addSubHeaders(dataLayout, header.getSubHeaders());
                            } else {
                                dataLayout.removeAllViews();
                            }
                        } else {
                            final Intent intent = ProjectUtil.createActivityIntent(SearchResultsGallery.this, "ProAuthenticate", null);
                            Analytics.trackEvent("01-Pro Login", "Where Used", "Pro Info - Gallery");
                            SearchResultsGallery.this.startActivityForResult(intent, 2);
                        }

                    }
                });
                parentLayout.addView(phDataLayout);
            }
        }

    }

    /**
     * Sets up the previous and next bars for the current position. Nothing is changed or wired
     * while results are null or dirty. Previous is hidden at position 0. Next is hidden at the
     * last slot of the full capacity, not the last loaded entry.
     */
    private void setupPageNavigation() {
        View previousBar = this.findViewById(AppResources.Ids.preiousPropertyLayout);
        View nextBar = this.findViewById(AppResources.Ids.nextPropertyLayout);
        if (this.results != null && !this.results.isDirty()) {
            if (this.position == 0) {
                previousBar.setVisibility(View.INVISIBLE);
            } else {
                previousBar.setVisibility(View.VISIBLE);
                previousBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.trackEvent("01-Search results Photo/Gallery View", "Selected", "Previous Property");
                        // The guard keeps position from going below 0 before the screen is
                        // rebuilt.
                        if (SearchResultsGallery.this.position > 0) {
                            --SearchResultsGallery.this.position;
                        }

                        SearchResultsGallery.this.renderLayout();
                    }
                });
            }

            if (this.position >= this.results.getCapacity() - 1) {
                nextBar.setVisibility(View.INVISIBLE);
            } else {
                nextBar.setVisibility(View.VISIBLE);
                nextBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.trackEvent("01-Search results Photo/Gallery View", "Selected", "Next Property");
                        // At the last loaded entry with capacity left, nextPage fetches more
                        // results instead of stepping. Example: with capacity 25 and 10 loaded,
                        // position 9 calls nextPage, while position 5 moves to 6 and redraws.
                        if (SearchResultsGallery.this.position == SearchResultsGallery.this.results.countChildren() - 1 && SearchResultsGallery.this.results.getCapacity() - 1 > SearchResultsGallery.this.position) {
                            SearchResultsGallery.this.nextPage();
                        } else {
                            ++SearchResultsGallery.this.position;
                            SearchResultsGallery.this.renderLayout();
                        }

                    }
                });
            }
        }

    }

    private void startPhotoLoader() {

    }

    /**
     * Starts a thread that drains the position stack until it is empty or the thread is
     * interrupted. For each position it fills the entry: details for an empty Listing, or page 0
     * of units for a ResultPage without children. It redraws the entry on the UI thread if it is
     * still current, then prefetches the next entry.
     */
    private synchronized void startLoader() {
        this.photoLoaderThread = new Thread() {
            @Override
            public void run() {
                while(SearchResultsGallery.this.pendingPositions.size() > 0 && !this.isInterrupted()) {
                    final int logicalPosition = SearchResultsGallery.this.pendingPositions.pop();
                    final ListingNode node = SearchResultsGallery.this.results.getChild(logicalPosition);
                    if (node instanceof Listing && node.isEmpty()) {
                        Listing listing = (Listing)node;
                        listing.loadDetails();
                        // With any status code other than "03002", a failed detail load is retried
                        // once. With "03002", the UI thread opens ProAuthenticate with the
                        // pro_session_expired message instead.
                        if (!"03002".equals(DataProvider.getStatusCode())) {
                            if (listing.hasFailed()) {
                                listing.loadDetails();
                            }
                        } else {
                            SearchResultsGallery.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Analytics.trackEvent("01-Pro Login", "Where Used", "SearchResult Gallery- Restore Session");
                                    Map<String, Object> properties = new HashMap<String, Object>();
                                    properties.put("message", SearchResultsGallery.this.getString(AppResources.Strings.pro_session_expired));
                                    ProjectUtil.startActivityWithExtras(SearchResultsGallery.this, "ProAuthenticate", properties, false);
                                }
                            });
                        }
                    } else if (node instanceof ResultPage && node.hasNoChildren()) {
                        Listing[] locations = SearchResultsGallery.this.session.getLocationProperties(node, logicalPosition, 0, SearchResultsGallery.this.results.getSearchId());
                        if (!"03002".equals(DataProvider.getStatusCode())) {
                            if (locations != null) {
                                for (Listing listing : locations) {
                                    node.appendChild(listing);
                                }
                            } else {
                                // A null unit list under any status other than "03002" shows the
                                // problem_try_again toast and leaves the page without children.
                                SearchResultsGallery.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(SearchResultsGallery.this.getApplicationContext(), AppResources.Strings.problem_try_again, 3000).show();
                                    }
                                });
                            }
                        } else {
                            SearchResultsGallery.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Analytics.trackEvent("01-Pro Login", "Where Used", "SearchResult Gallery- Restore Session");
                                    Map<String, Object> properties = new HashMap<String, Object>();
                                    properties.put("message", SearchResultsGallery.this.getString(AppResources.Strings.pro_session_expired));
                                    ProjectUtil.startActivityWithExtras(SearchResultsGallery.this, "ProAuthenticate", properties, false);
                                }
                            });
                        }
                    }

                    // Only the entry still on screen is redrawn. If it is still empty, the spinner
                    // is swapped for the refresh button so it can be queued again.
                    if (logicalPosition == SearchResultsGallery.this.position) {
                        final int page = logicalPosition;
                        SearchResultsGallery.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (node.isEmpty()) {
                                    SearchResultsGallery.this.findViewById(AppResources.Ids.progressXYZ).setVisibility(View.GONE);
                                    SearchResultsGallery.this.findViewById(AppResources.Ids.refresh).setVisibility(View.VISIBLE);
                                } else {
                                    SearchResultsGallery.this.showDetails(page, node);
                                }

                            }
                        });
                    }

                    // prefetch the following entry
                    int nextPosition = logicalPosition + 1;
                    // The prefetch runs on the loader thread, stays within the loaded children,
                    // and does no redraw or status check. The prefetched entry shows its data when
                    // navigation reaches it, since showListing then finds it non-empty.
                    if (nextPosition < SearchResultsGallery.this.results.countChildren()) {
                        ListingNode pnode = SearchResultsGallery.this.results.getChild(nextPosition);
                        Listing[] prefetch;
                        if (pnode instanceof Listing && pnode.isEmpty()) {
                            ((Listing)pnode).loadDetails();
                        } else if (pnode instanceof ResultPage && pnode.hasNoChildren()) {
                            prefetch = SearchResultsGallery.this.session.getLocationProperties(pnode, nextPosition, 0, SearchResultsGallery.this.results.getSearchId());
                            if (prefetch != null) {
                                for (Listing listing : prefetch) {
                                    pnode.appendChild(listing);
                                }
                            }
                        }
                    }
                }

            }
        };
        this.photoLoaderThread.start();
    }

    /**
     * Inflates the unit card layout used by result pages and binds the listing into it; the
     * position argument is not read.
     */
    public View createListingView(int position, Listing location) {
        View container = View.inflate(this, AppResources.LayoutIds.advanced_ui_location_list_item, (ViewGroup)null);
        this.bindListingCard(location, container);
        return container;
    }

    /**
     * Creates a new PhotoAdapter for the node on every call, so downloaded photos are cached per
     * node and dropped when another entry is shown. The adapter also serves as the gallery's
     * item-click listener. -1 is opaque white as an ARGB int.
     */
    protected View createGallery(ListingNode node) {
        this.adapter = this.new PhotoAdapter(node);
        this.gallery = (Gallery)this.findViewById(AppResources.Ids.photos);
        this.gallery.setOnItemClickListener(this.adapter);
        this.gallery.setBackgroundColor(-1);
        this.gallery.setAdapter(this.adapter);
        this.adapter.notifyDataSetChanged();
        return this.gallery;
    }

    /**
     * Opens the single-result screen using the page's index within results and the unit's index
     * within the page.
     */
    protected void openResult(ResultPage page, Listing location) {
        ProjectUtil.openSearchResultAt(this, this.results, page.indexInParent, location.indexInParent);
    }

    /**
     * Loads a 120-by-120 image for the listing in an AsyncTask, then on the UI thread decodes it
     * into the given view and hides the progress overlay. If decoding returns null, the view is
     * cleared rather than keeping the placeholder.
     */
    protected void loadThumbnail(final Listing location, final ImageView imageView, final View progressBarLayout) {
        (new AsyncTask<ListingNode, Void, Void>() {
            @Override
            protected Void doInBackground(ListingNode... params) {
                params[0].loadImage(120, 120);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                Bitmap b = location.decodeImage();
                imageView.setImageBitmap(b);
                if (progressBarLayout != null) {
                    progressBarLayout.setVisibility(View.GONE);
                }

            }
        }).execute(new ListingNode[]{location});
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    /**
     * Handles menu actions for the current entry: 1 saves, 7 shares, 10 opens the contact sheet,
     * and any other id goes to the base class. The base class's result is returned only for those
     * other ids; handled ids return true.
     */
    @Override
    protected boolean handleMenuAction(int actionId) {
        boolean handled = true;
        ListingNode location = this.results.getChild(this.position);
        switch(actionId) {
            case 1:
                Analytics.trackEvent("01-Search results Photo/Gallery View", "Selected", "Save");
                Analytics.trackEvent("01-Saved Favorites by Screen", "Save Property", "Search Result Photo");
                String theme = this.defaultBrandTheme != null ? this.defaultBrandTheme.getName() : null;
                if (theme != null) {
                    Analytics.trackEvent("01-Saved Favorites by Summary", "Save Property", theme);
                }

                this.brandTheme = this.defaultBrandTheme;
                // A Listing is saved by its URL as a single property with savetype 0. Any other
                // node saves the whole result set as a search with savetype 1.
                if (location instanceof Listing) {
                    SaveSearch.setPending(null, location);
                    ProjectUtil.startActivityWithArgs(this, "com.lorranix.android.search.SaveSearch", "savetype", 0, "saveid", ((Listing)location).getListingUrl());
                } else {
                    SaveSearch.setPending(this.results, null);
                    ProjectUtil.startActivityWithArgs(this, "com.lorranix.android.search.SaveSearch", new Object[]{"savetype", 1});
                }
                break;
            case 7:
                Analytics.trackEvent("01-Search results Photo/Gallery View", "Selected", "Share");
                if (location instanceof Listing) {
                    this.showShareDialog(this, location.getSource(), (Listing)location);
                }
                break;
            case 10:
                Analytics.trackEvent("01-Search results Photo/Gallery View", "Selected", "Contact");
                ProjectUtil.showContactSheet(this, location.getSource(), location, "SR");
                break;
            default:
                handled = super.handleMenuAction(actionId);
        }

        return handled;
    }

    /**
     * position here is the photo's index inside the gallery, while this.position selects the
     * listing, so the photo viewer opens at the tapped photo. Only Listing entries open it.
     */
    @Override
    protected void onPhotoClicked(int position) {
        ListingNode location = this.results.getChild(this.position);
        Analytics.trackEvent("01-Search results Photo/Gallery View", "Selected", "Big Photo");
        if (location instanceof Listing) {
            PhotoShow.setSharedListing((Listing)location);
            this.startScreen("com.lorranix.android.results.PhotoShow", new Object[]{"position", position});
        }

    }

    /**
     * Shows the price-reduced and new-listing badges for the current entry, using extra indicators
     * when present and the regular ones otherwise. Both badges are hidden first, so a previous
     * entry's badges do not carry over. Types are compared case-sensitively here.
     */
    protected void updateIndicatorViews(ListingNode location) {
        Indicators indicators = location.getExtraIndicators();
        View priceReduced = this.findViewById(AppResources.Ids.priceReduced);
        View newListings = this.findViewById(AppResources.Ids.newListings);
        newListings.setVisibility(View.GONE);
        priceReduced.setVisibility(View.GONE);
        if (indicators == null) {
            indicators = location.getIndicators();
        }

        if (indicators != null) {
            Iterator iterator = indicators.getIndicators().iterator();

            while(iterator.hasNext()) {
                Indicator indicator = (Indicator)iterator.next();
                if ("PR".equals(indicator.getType())) {
                    priceReduced.setVisibility(View.VISIBLE);
                } else if ("NL".equals(indicator.getType())) {
                    newListings.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Fills the screen's header fields from the entry and applies the theme text color and 16 dp
     * sizes. Beds, baths and square footage each show only when present.
     */
    protected void bindListingFields(ListingNode location) {
        TextView price = (TextView)this.findViewById(AppResources.Ids.price);
        TextView street = (TextView)this.findViewById(AppResources.Ids.street);
        TextView cityState = (TextView)this.findViewById(AppResources.Ids.cityState);
        TextView beds = (TextView)this.findViewById(AppResources.Ids.beds);
        TextView baths = (TextView)this.findViewById(AppResources.Ids.baths);
        TextView sqft = (TextView)this.findViewById(AppResources.Ids.sqft);
        TextView distance = (TextView)this.findViewById(AppResources.Ids.ResultDistance);
        price.setTextColor(this.textColor);
        price.setTextSize((float)ProjectUtil.dpToPx(16.0F));
        street.setTextColor(this.textColor);
        cityState.setTextColor(this.textColor);
        beds.setTextColor(this.textColor);
        beds.setTextSize((float)ProjectUtil.dpToPx(16.0F));
        baths.setTextSize((float)ProjectUtil.dpToPx(16.0F));
        baths.setTextColor(this.textColor);
        sqft.setTextSize((float)ProjectUtil.dpToPx(16.0F));
        sqft.setTextColor(this.textColor);
        distance.setTextColor(this.textColor);
        street.setText(location.getStreet());
        cityState.setText(location.getCity() + ", " + location.getState());
        DisplayAttributes attributes = location.getAttributes();
        price.setText(attributes != null ? attributes.getDisplayPrice() : "");
        String iBeds = null;
        String iBaths = null;
        String iSqft = null;
        if (attributes != null) {
            iBeds = attributes.getBeds();
            iBaths = attributes.getBaths();
            iSqft = attributes.getSqft();
        }

        // Cuts the contact text at its first "Listing" and then at its first "MLS #". Example:
        // "Agent name Listing by office MLS # 7" becomes "Agent name ". The trimmed text fills the
        // beds field only when both beds and baths are missing.
        String contact = location != null ? location.getContact() : null;
        if (contact != null) {
            int i = contact.indexOf("Listing");
            if (i > -1) {
                contact = contact.substring(0, i);
            }

            i = contact.indexOf("MLS #");
            if (i > -1) {
                contact = contact.substring(0, i);
            }
        }

        if (iBeds != null) {
            beds.setText(iBeds != null ? iBeds + " " + this.getString(AppResources.Strings.beds_str) : "");
            beds.setVisibility(View.VISIBLE);
        } else {
            beds.setVisibility(View.GONE);
        }

        if (iBaths != null) {
            baths.setText(iBaths + " " + this.getString(AppResources.Strings.baths_str));
            baths.setVisibility(View.VISIBLE);
        } else {
            baths.setVisibility(View.GONE);
        }

        if (iSqft != null) {
            sqft.setText(iSqft + " " + this.getString(AppResources.Strings.sqft));
            sqft.setVisibility(View.VISIBLE);
        } else {
            sqft.setVisibility(View.GONE);
        }

        if (iBeds == null && iBaths == null && contact != null && contact.length() > 0) {
            beds.setText(contact);
            beds.setVisibility(View.VISIBLE);
        }

        String dist = location.getArea();
        distance.setText(dist == null ? null : dist);
    }

    /**
     * Reuses the result set shared through SearchResultsActivity when one exists and renders at
     * once. Otherwise it defers to the base initialization.
     */
    @Override
    public void initialize() {
        if (SearchResultsActivity.searchResults != null) {
            this.results = SearchResultsActivity.searchResults;
            this.renderLayout();
        } else {
            super.initialize();
        }

    }

    /**
     * Rebuilds the whole screen. Setting the content view replaces every view, so everything shown
     * must come again from results, position and theme. A true return from restoreSearchState
     * stops rendering at that point.
     */
    @Override
    public void renderLayout() {
        this.setContentView(AppResources.LayoutIds.enhanced_ui_result_gallery);
        if (this.restoreSearchState()) {
            return;
        }

        this.defaultBrandTheme = this.results != null ? this.results.getSource() : null;
        if (this.defaultBrandTheme == null) {
            this.defaultBrandTheme = SearchService.getBrandTheme();
        }

        this.startPhotoLoader();
        // Theme order: the results' source first, then the service-wide brand theme. App resource
        // colors are used only when neither exists.
        this.backgroundColor = this.defaultBrandTheme != null ? this.defaultBrandTheme.getPrimaryColor() : this.getResources().getColor(AppResources.Color2.app_background);
        this.textColor = this.defaultBrandTheme != null ? this.defaultBrandTheme.getTextColor() : this.getResources().getColor(AppResources.Color2.app_text_color);
        ((ViewGroup)this.findViewById(AppResources.Ids.pictures_view_ref)).setBackgroundColor(this.backgroundColor);
        ((ViewGroup)this.findViewById(AppResources.Ids.screenArea)).setBackgroundColor(this.backgroundColor);
        // The entry is shown only when results are clean and the position lies inside the loaded
        // children. Otherwise only navigation and refresh are wired.
        if (this.results != null && !this.results.isDirty() && this.results.countChildren() > this.position) {
            this.showListing(this.results.getChild(this.position));
        }

        this.setupPageNavigation();
        this.findViewById(AppResources.Ids.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refresh queues the current position again and hides itself. The loader shows it
                // again if the entry is still empty afterwards.
                SearchResultsGallery.this.queuePhotoLoad(SearchResultsGallery.this.position);
                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows a non-cancelable dialog listing an open-house indicator's schedules. Choosing one
     * calls addOpenHouseEvent with the indicator's message as the title, and the cancel button
     * closes the dialog without a choice.
     */
    protected void handleAction(final Listing parent, final Indicator indicator) {
        Analytics.trackEvent("01-Search results Photo/Gallery View", "Selected", "Open House");
        AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setCancelable(false);
        builder.setTitle(AppResources.Strings.add_to_cal);
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton(AppResources.Strings.cancel_str, (DialogInterface.OnClickListener)null);
        int count = 0;
        final String title = indicator.getMessage();
        final List<OpenHouseSchedules> schedulesList = indicator.getSchedules();
        String[] schedules = new String[schedulesList != null ? schedulesList.size() : 0];

        if (schedulesList != null) {
            OpenHouseSchedules schedule;
            // count advances once per schedule, so after the loop it equals the list size and the
            // label indexes line up with schedulesList.
            for(Iterator iterator = schedulesList.iterator(); iterator.hasNext(); ++count) {
                schedule = (OpenHouseSchedules)iterator.next();
                String dateStr = schedule.getStartTime();
                // Converts each "yyyy-MM-dd HH:mm" start time into a weekday, month, day and
                // 12-hour time. Schedules of type "B" get the broker_open prefix. A time that
                // fails to parse is shown as its raw text.
                SimpleDateFormat sf = new SimpleDateFormat("EEE, MMM d 'at' hh:mm aaa");
                SimpleDateFormat sf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                try {
                    schedules[count] = ("B".equals(schedule.getType()) ? this.getString(AppResources.Strings.broker_open_str) + " -" : "") + sf.format(sf2.parse(dateStr));
                } catch (ParseException e) {
                    Log.i("SearchResultsGallery", "Unable to parse:" + dateStr);
                    schedules[count] = dateStr;
                }
            }
        }

        // The dialog opens only when there is at least one schedule; with none, tapping does
        // nothing.
        if (count > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, schedules) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Recycled rows are reused. Each row's text is centered horizontally and drawn
                    // on the default button background.
                    if (convertView == null) {
                        convertView = View.inflate(parent.getContext(), android.R.layout.select_dialog_item, (ViewGroup)null);
                    }

                    TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
                    tv.setGravity(1);
                    tv.setBackgroundResource(android.R.drawable.btn_default);
                    tv.setText((CharSequence)this.getItem(position));
                    return convertView;
                }
            };
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped row's index and matches the schedule at the same index,
                    // because the labels were built in list order.
                    OpenHouseSchedules schedule = (OpenHouseSchedules)schedulesList.get(which);
                    SearchResultsGallery.this.addOpenHouseEvent(parent, title, schedule);
                }
            });
            builder.create().show();
        }

    }

    @Override
    public void setupCallButton() {
    }

    /**
     * Fetches refine options in the background and stores them in AppCache under "refineParams",
     * passing that key in the "chacheParam" extra. It then opens RefineSearch with request code
     * 101, the code onActivityResult checks.
     */
    @Override
    protected void startRefineSearch() {
        new SplashSearch(this) {
            OptionCatalog options = null;

            @Override
            protected void onSearchSuccess() {
                Intent intent = new Intent();
                intent.setClassName(SearchResultsGallery.this, "com.lorranix.android.search.RefineSearch");
                intent.putExtra("searchtype", SearchResultsGallery.this.results.getSearchId());
                intent.putExtra("chacheParam", "refineParams");
                AppCache.getInstance().put("refineParams", this.options);
                SearchResultsGallery.this.startActivityForResult(intent, 101);
            }

            @Override
            protected void runSearch() {
                this.options = SearchResultsGallery.this.session.getRefinedSettingsFromLocation();
            }
        }.startSearch();
    }

    /**
     * Interrupts the detail loader. The loop checks the flag only between positions, so the load
     * in progress finishes first. PhotoAdapter's loader is a separate thread and is not affected.
     */
    public synchronized void stopPhotoLoader() {
        if (this.photoLoaderThread != null && this.photoLoaderThread.isAlive()) {
            this.photoLoaderThread.interrupt();
        }

    }

    /**
     * After a successful refine, a SHOWCASE session is switched to FOR_SALE; other results change
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101 && resultCode == RESULT_OK && "SHOWCASE".equalsIgnoreCase(this.session.getApplicationType())) {
            this.session.setApplicationType("FOR_SALE");
        }

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.getWindow().setFormat(1);
    }

    /**
     * A configuration change opens the full-screen photo viewer when the current entry is a
     * Listing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ListingNode location = this.results.getChild(this.position);
        Logger.log("selected item " + location.getStreet());
        if (location instanceof Listing) {
            PhotoShow.setSharedListing((Listing)location);
            this.startScreen("com.lorranix.android.results.PhotoShow", new Object[]{"position", this.position});
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * While a search is in progress no menu is shown; otherwise the base menu is used without item
     * 6.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (SplashSearch.searchInProgress) {
            return false;
        } else {
            boolean onCreateOptions = super.onCreateOptionsMenu(menu);
            menu.removeItem(6);
            return onCreateOptions;
        }
    }

    /**
     * Pausing interrupts the detail loader through stopPhotoLoader.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.stopPhotoLoader();
    }

    /**
     * For a loaded Listing, item 7 is removed and added again as "Share" with an icon at order 4.
     * This keeps repeated prepares from adding a second share item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ListingNode location = this.results.getChild(this.position);
        if (location instanceof Listing && !location.isEmpty()) {
            menu.removeItem(7);
            menu.add(0, 7, 4, "Share").setIcon(AppResources.Drawables.menu_sms);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Redraws only when the shared result set was replaced or the selected position was changed
     * elsewhere, and clears the photo cache first in either case. Otherwise the current views are
     * kept.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.results != SearchResultsActivity.searchResults) {
            this.results = SearchResultsActivity.searchResults;
            this.photoCache = new Hashtable();
            this.position = SearchResultsActivity.selectedPosition;
            this.renderLayout();
        } else if (this.position != SearchResultsActivity.selectedPosition) {
            this.photoCache = new Hashtable();
            this.position = SearchResultsActivity.selectedPosition;
            this.renderLayout();
        }

        this.startPhotoLoader();
    }

    /**
     * Gallery adapter for one node's photos. Each position's bytes are downloaded once on a
     * background thread, kept in thumbnails, and drawn scaled when the adapter is next refreshed.
     */
    class PhotoAdapter extends com.lorranix.android.results.PhotoView.PhotoAdapter {
        ListingNode node = null;
        private Thread loaderThread = null;
        /**
         * Separate from the activity's stack. Its LIFO order fetches the most recently requested
         * photo first.
         */
        private Stack<Integer> pendingPositions = new Stack();
        /**
         * Maps each position to its downloaded image bytes; a position missing from the map has
         * not been downloaded yet.
         */
        Map<Integer, byte[]> thumbnails = new HashMap();

        PhotoAdapter(ListingNode node) {
            this.node = node;
        }

        /**
         * Drains the stack until it is empty or the thread is interrupted, skipping positions that
         * already have bytes. Each request sets height to the screen width, width to 0.66 of that,
         * and quality 0.5. Example: a screen width of 1080 gives height 1080 and width 712. If the
         * download returns null, the no-photo bitmap scaled to that size is stored as PNG bytes
         * instead.
         */
        private synchronized void startThumbnailLoader() {
            this.loaderThread = new Thread() {
                @Override
                public void run() {
                    while(PhotoAdapter.this.pendingPositions.size() > 0 && !this.isInterrupted()) {
                        int logicalPosition = PhotoAdapter.this.pendingPositions.pop();
                        String url = null;
                        byte[] data = (byte[])PhotoAdapter.this.thumbnails.get(logicalPosition);
                        if (data == null && PhotoAdapter.this.node != null) {
                            url = PhotoAdapter.this.node.getTag(logicalPosition);
                            // A null tag stores nothing, so that position is queued again every
                            // time getView draws it.
                            if (url != null) {
                                int height = ProjectUtil.screenWidth;
                                int width = (int)((double)height * 0.66);
                                data = DataProvider.downloadBytes((new StringBuilder(url)).append("&height=").append(height).append("&width=").append(width).append("&quality=").append("0.5").toString());
                                if (data == null && ProjectUtil.noPhotoBitmap != null) {
                                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                    Bitmap b = Bitmap.createScaledBitmap(ProjectUtil.noPhotoBitmap, width, height, false);
                                    b.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                    data = bos.toByteArray();
                                }

                                // Bytes that arrive after an interrupt are dropped. Otherwise they
                                // are stored and the adapter is refreshed on the UI thread so
                                // getView can draw them.
                                if (!this.isInterrupted()) {
                                    PhotoAdapter.this.thumbnails.put(logicalPosition, data);
                                    SearchResultsGallery.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SearchResultsGallery.this.adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        }
                    }

                }
            };
            this.loaderThread.start();
        }

        /**
         * Pushes a position and starts a loader if none is alive. A position can be pushed twice
         * while its download is pending; the loader skips the later copy once bytes are stored.
         */
        private synchronized void queueThumbnail(int position) {
            if (this.loaderThread != null && this.loaderThread.isAlive()) {
                this.pendingPositions.push(position);
            } else {
                this.pendingPositions.push(position);
                this.startThumbnailLoader();
            }

        }

        @Override
        public int getCount() {
            // One gallery page per tag of the node; with no node the gallery is empty.
            return this.node != null ? this.node.getTagCount() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), AppResources.LayoutIds.photo_downloading_layout, (ViewGroup)null);
            }

            // Created once and shared by all rows: the downloading bitmap scaled to the screen
            // width by 0.66 of that width.
            if(SearchResultsGallery.this.placeholder == null){
                SearchResultsGallery.this.placeholder = Bitmap.createScaledBitmap(ProjectUtil.downloadingBitmap, ProjectUtil.screenWidth, (int) (ProjectUtil.screenWidth * 0.66), false);
            }

            View progressBarLayout = convertView.findViewById(AppResources.Ids.progressBarLayout);
            ImageView iv = (ImageView)convertView.findViewById(AppResources.Ids.thumb);
            TextView phCountText = (TextView)convertView.findViewById(AppResources.Ids.imageCount);
            // The caption counts from 1, so position 0 of 5 reads "1 of 5".
            phCountText.setText(position + 1 + " of " + this.getCount());
            byte[] data = (byte[])this.thumbnails.get(position);
            Bitmap b;
            Bitmap bitmap;
            if (data != null) {
                b = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Stored bytes are decoded and scaled again on every draw, to the screen width
                // minus 10 by 0.66 of the width.
                bitmap = Bitmap.createScaledBitmap(b, ProjectUtil.screenWidth -10, (int)((double)ProjectUtil.screenWidth * 0.66), false);
                iv.setImageBitmap(bitmap);
                progressBarLayout.setVisibility(View.GONE);
            } else {
                // Until bytes arrive, the placeholder and spinner show and the position is queued.
                // The loader's notifyDataSetChanged then redraws the row.
                iv.setImageBitmap(SearchResultsGallery.this.placeholder);
                progressBarLayout.setVisibility(View.VISIBLE);
                this.queueThumbnail(position);
            }

            return convertView;
        }
    }
}
