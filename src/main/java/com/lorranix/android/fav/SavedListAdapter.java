/*
 * Shows saved listings and saved searches as a two-level list, and sends taps on its rows to edit
 * screens or to the calendar. buildGroupHeader and buildChildView pick a section from the
 * inherited sections map by group index. They then inflate a row or reuse one and pass it to
 * bindPropertyView or bindSearchView, each of which stores the bound object as the row's tag. The
 * edit handlers read that tag back, put the object in AppCache under a fixed key and start an
 * editor that receives only the key. An open-house badge opens handleAction's schedule picker, and
 * the chosen schedule goes through addOpenHouseToCalendar, which fetches share text in the
 * background and then calls launchCalendarEvent.
 */
package com.lorranix.android.fav;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.PositionedCrop;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.Logger;
import com.lorranix.android.xml.Courtesy;
import com.lorranix.android.xml.Disclaimer;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.DisplayBlock;
import com.lorranix.android.xml.DisplayBlocks;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.ListingId;
import com.lorranix.android.xml.NotificationSettings;
import com.lorranix.android.xml.OpenHouseSchedules;
import com.lorranix.android.xml.PriceChange;
import com.lorranix.android.xml.Property;
import com.lorranix.android.xml.PropertyDetail;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SavedProperty;
import com.lorranix.android.xml.SavedSearch;
import com.lorranix.android.xml.Share;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An activity subclass, not an Android adapter: getString, startActivity and View.inflate all use
 * this instance as the context. The theme, sections and imageLoader it uses are inherited from
 * SavedItemsActivity.
 */
public class SavedListAdapter extends SavedItemsActivity {

    /**
     * Matches the type without regard to case, so "for_rent" maps to the rent label too. Any other
     * value, null included, returns null instead of a string.
     */
    private String getStatusLabel(String type) {
        int resId;
        if ("FOR_SALE".equalsIgnoreCase(type)) {
            resId = AppResources.Strings.sale_str;
        } else if ("FOR_RENT".equalsIgnoreCase(type)) {
            resId = AppResources.Strings.rent_str;
        } else if ("RECENTLY_SOLD".equalsIgnoreCase(type)) {
            resId = AppResources.Strings.sold_str;
        } else {
            return null;
        }

        return getString(resId);
    }

    /**
     * Fetches the listing's share text before building the event, so the calendar description can
     * carry the share message and URL; the event is only launched from the success callback.
     */
    private void addOpenHouseToCalendar(final Property property, final String title, final OpenHouseSchedules schedule) {
        new SplashSearch(SavedListAdapter.this, 1,
                getString(AppResources.Strings.loading), false) {
            // Written in runSearch and read in onSearchSuccess. It stays null when the response is
            // null, and launchCalendarEvent then leaves the share text out.
            private Share share = null;

            @Override
            protected void runSearch() {
                SearchService s = SearchService.getInstanceOrNull();
                // Asks for the email body of this property with the code "O" and the theme's brand
                // code; only the Share part of the response is kept.
                Response props = s.getEmailListingBody(property.getPropId(), "O", SavedListAdapter.this.theme.getBrandCode());

                // Cleared before the response is checked, so a null response always leads to an
                // event without share text.
                share = null;
                if (props != null) {
                    share = props.getShare();
                }
            }

            @Override
            protected void onSearchSuccess() {
                launchCalendarEvent(property, title, schedule, share);
            }

        }.startSearch();
    }

    /**
     * Builds an edit intent for a calendar event item. Start and end strings must match the
     * 24-hour pattern "yyyy-MM-dd HH:mm", and they are read in the device's default time zone.
     */
    private void launchCalendarEvent(Property property, String title, OpenHouseSchedules schedule, Share share) {
        try {
            Analytics.trackEvent("01-Open House", "Where", "Property Details");
            SimpleDateFormat eventDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            // The log line parses the start time a second time. A malformed start string throws
            // here, before any extra is set, and the catch then ends the method without starting
            // an activity.
            Log.i("Start Date", schedule.getStartTime() + ":" + eventDateFormat.parse(schedule.getStartTime()).toString());
            intent.putExtra("beginTime", eventDateFormat.parse(schedule.getStartTime()).getTime());
            intent.putExtra("allDay", false);
            String note = schedule.getRemarks();
            // Non-empty remarks get two newlines and "Note: " in front so they sit apart from the
            // share text. Empty remarks stay empty, and a null note becomes "" when the
            // description is built.
            if (note != null && note.length() > 0) {
                note = "\n\nNote: " + note;
            }

            String shareMessage = null;
            String shareUrl = null;
            if (share != null) {
                shareMessage = share.getMessage();
            }
            if (share != null) {
                shareUrl = share.getUrl();
            }
            // Nulls become empty strings and the parts are joined with no separator. For example,
            // message "See this home", URL "u" and remarks "Bring ID" give "See this
            // homeu\n\nNote: Bring ID".
            intent.putExtra("description", (shareMessage == null ? "" : shareMessage) + ""
                    + (shareUrl == null ? "" : shareUrl) + (note == null ? "" : note));

            // Laid out as "street, city, state zip", for example "1 Main St, Austin, TX 78701".
            intent.putExtra("eventLocation", property.getStreet() + ", " + property.getCity() + ", " + property.getState() + " " + property.getZip());
            // A malformed end string throws here, after the other extras are set; the catch skips
            // startActivity, so no event is created.
            Log.i("End Date", schedule.getStartTime() + ":" + eventDateFormat.parse(schedule.getEndTime()).toString());
            intent.putExtra("endTime", eventDateFormat.parse(schedule.getEndTime()).getTime());
            intent.putExtra("title", title);
            startActivity(intent);
        } catch (ParseException e) {
            // A parse failure is only logged. The user sees no event and no message.
            Logger.error(Logger.getStackTraceString(e));
        }
    }

    /**
     * Sets the search service's application type from the saved search, then caches the search
     * under "savesearch". Only that key goes into the extras, so EditSaveSearch must read the
     * object back from AppCache with the same key.
     */
    private void openSearchEditor(SavedSearch search) {
        final String chacheParam = "savesearch";
        String title = search.getName();
        SearchService.getInstanceOrNull().setApplicationType(search.getApplicationType());
        AppCache.getInstance().put(chacheParam, search);
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("chacheParam", chacheParam);
        ProjectUtil.startActivityWithExtras(SavedListAdapter.this, "EditSaveSearch", extras, false);
    }

    /**
     * Caches the listing under the fixed key "saveprop" and passes only the key to
     * EditSaveProperty. Each call replaces whatever an earlier call stored under that key.
     */
    private void openListingEditor(SavedProperty property) {
        final String chacheParam = "saveprop";
        AppCache.getInstance().put(chacheParam, property);
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("chacheParam", chacheParam);
        ProjectUtil.startActivityWithExtras(SavedListAdapter.this, "EditSaveProperty", extras, false);
    }

    @Override
	protected View buildChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
        // Turns the group index into a section key by keySet order. buildGroupHeader does the same
        // lookup, so a header and its children name the same section as long as the map is not
        // changed between the two calls.
        String type = sections.keySet().toArray()[groupPosition].toString();
        List<?> data = sections.get(type);
        View nv;
        if (type == "properties") {
            // A recycled row is reused only if it holds the listing layout. A row from the search
            // section fails this check, so a fresh listing row is inflated.
            if (convertView == null || convertView.findViewById(AppResources.Ids.locationItemLayout) == null) {
                nv = View.inflate(this, AppResources.LayoutIds.location_item_v2_for_saved_list, null);
            } else {
                nv = convertView;
            }
            SavedProperty result = (SavedProperty) data.get(childPosition);
            bindPropertyView(nv, result);
        } else {
            if (convertView == null || convertView.findViewById(AppResources.Ids.savedSearchLayout) == null) {
                // Each time a search row is inflated, the parent list's child divider is set to
                // white before the row gets a white background.
                ExpandableListView  lv = (ExpandableListView)parent;
                ColorDrawable dWhite = new ColorDrawable(Color.WHITE);
                lv.setChildDivider(dWhite);
                nv = View.inflate(this, AppResources.LayoutIds.saved_searches_item_v2, null); 
                nv.setBackgroundColor(Color.WHITE);
            } else {
                nv = convertView;
            }
            SavedSearch result = (SavedSearch) data.get(childPosition);
            bindSearchView(nv, result);
        }
        return nv;
    }

    @Override
	protected View buildGroupHeader(int groupPosition, View convertView) {
        View nv;
        if (convertView == null) {
            nv = View.inflate(this, AppResources.LayoutIds.saved_fav_new_grp_header_v2, null);
        } else {
            nv = convertView;
        }
        nv.setBackgroundColor(theme.getHeaderColor());
        TextView grpHeader =(TextView) nv.findViewById(AppResources.Ids.title);
        grpHeader.setBackgroundColor(theme.getHeaderColor());
        String type = (String) sections.keySet().toArray()[groupPosition];
        grpHeader.setTextColor(theme.getHeaderTextColor2());
        // Passes a string resource id: the saved-properties title for the "properties" key and the
        // saved-searches title for any other key.
        grpHeader.setText(type == "properties" ? AppResources.Strings.saved_prop_str : AppResources.Strings.saved_sear_str);
        return nv;
    }

    /**
     * Returns the display text of the first schedule only, because the loop returns on its first
     * pass. A null or empty schedule list gives "".
     */
    protected String getOpenHouseText(Indicator indicator) {
        List<OpenHouseSchedules> schedules = indicator.getSchedules();
        int s = schedules != null ? schedules.size() : 0;
        if (s > 0) {
            Iterator<OpenHouseSchedules> iterSchedules = schedules.iterator();
            while (iterSchedules.hasNext()) {
                return iterSchedules.next().getDisplay();
            }
        }
        return "";
    }

    /**
     * Fills a listing row and sets the tag first, so the edit handlers can find the SavedProperty
     * even when it has no property data. Optional parts are hidden at the start because recycled
     * rows keep the visibility from their last binding.
     */
    protected void bindPropertyView(final View view, final SavedProperty savedProperty) {
        view.setTag(savedProperty);
        TextView price = (TextView) view.findViewById(AppResources.Ids.price);
        TextView pricePercentage = (TextView) view.findViewById(AppResources.Ids.pricePercentage);
        View pricePercentageLayout = (View) view.findViewById(AppResources.Ids.pricePercentageLayout);
        TextView street = (TextView) view.findViewById(AppResources.Ids.street);
        TextView city = (TextView) view.findViewById(AppResources.Ids.cityState);
        TextView listingId = (TextView) view.findViewById(AppResources.Ids.listingId);
        TextView size = (TextView) view.findViewById(AppResources.Ids.homeSize);
        TextView beds = (TextView) view.findViewById(AppResources.Ids.beds);
        TextView baths = (TextView) view.findViewById(AppResources.Ids.baths);
        TextView lotSize = (TextView) view.findViewById(AppResources.Ids.lotSize);
        TextView userNotes = (TextView) view.findViewById(AppResources.Ids.userNotes);
        View lotSizeLayout = view.findViewById(AppResources.Ids.lotSizeLayout);
        TextView distance = (TextView) view.findViewById(AppResources.Ids.distance);
        TextView propertyStatus = (TextView) view.findViewById(AppResources.Ids.propertyStatus);
        View distanceLayout = view.findViewById(AppResources.Ids.distanceLayout);
        View openHouseLayout = view.findViewById(AppResources.Ids.openHouseLayout);
        TextView openHouseText = (TextView) view.findViewById(AppResources.Ids.openHouseText);
        TextView newListingText = (TextView) view.findViewById(AppResources.Ids.newListingText);
        TextView listingProviderIndicator = (TextView) view.findViewById(AppResources.Ids.listingProviderIndicator);
        View courtesyLayout = view.findViewById(AppResources.Ids.courtesyLayout);
        TextView ResultLister = (TextView) view.findViewById(AppResources.Ids.ResultLister);
        ImageView ResultBRLogo = (ImageView) view.findViewById(AppResources.Ids.ResultBRLogo);
        // These badges are reset first because the indicator loop below only ever makes them
        // visible; without the reset, a reused row would keep the previous listing's badges.
        newListingText.setVisibility(View.GONE);
        // This view is treated as optional: every use of it is guarded by a null check.
        if (listingProviderIndicator != null) {
            listingProviderIndicator.setVisibility(View.GONE);
        }
        openHouseLayout.setVisibility(View.GONE);
        pricePercentageLayout.setVisibility(View.GONE);
        final Property prop = savedProperty.getProp();
        // Without property data, binding stops after the tag and the resets. Image, texts and
        // other views keep whatever the recycled row showed before.
        if (prop == null) {
            return;
        }
        userNotes.setText(savedProperty.getName());
        Image image = savedProperty.getImage();
        if (image != null) {
            ImageView propImg = (ImageView) view.findViewById(AppResources.Ids.ResultThumbnail);
            // Appends size and quality parameters with a leading '&', so the image URL must
            // already carry a query string. If ProjectUtil.screenWidth is 1080, the suffix is
            // "&width=540&quality=0.5".
            String imageUrl = image.getImageURL() + "&width=" + ProjectUtil.screenWidth / 2 + "&quality=0.5";
            Log.i("Image Download", imageUrl);
            PositionedCrop Crop = ProjectUtil.createCornerMask(SavedListAdapter.this, savedProperty.getProp().getShowWatermark());
            
            RequestBuilder<Drawable> requestBuilder = imageLoader.load(imageUrl);

			// Thumbnails skip the disk cache and go through the watermark-aware corner mask. The
			// no_photo placeholder shows while the image loads. The listener hides the progress
			// overlay whether the load works or fails.
			requestBuilder
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.transform(Crop)
					.placeholder(AppResources.Drawables.no_photo)
					.listener(new RequestListener<Drawable>() {
								@Override
				                public boolean onResourceReady(
				                        Drawable resource, Object model, Target<Drawable> target,
				                        DataSource dataSource, boolean isFirstResource) {
				                    view.findViewById(AppResources.Ids.progressBarLayout).setVisibility(View.GONE);
				                    // Returning false lets Glide put the drawable into the
				                    // ImageView itself.
				                    return false;
				                }

				                @Override
				                public boolean onLoadFailed(
				                        @Nullable GlideException e, Object model, Target<Drawable> target,
				                        boolean isFirstResource) {
				                    view.findViewById(AppResources.Ids.progressBarLayout).setVisibility(View.GONE);

				                    // Returning false lets Glide carry on with its normal failure
				                    // handling after the overlay is hidden.
				                    return false;
				                }
						})
					.into(propImg);
        } else {
            ImageView propImg = (ImageView) view.findViewById(AppResources.Ids.ResultThumbnail);
            // Cancels any load still pending on a recycled ImageView, so an earlier listing's
            // image cannot replace the placeholder later.
            imageLoader.clear(propImg);
            propImg.setImageResource(AppResources.Drawables.no_photo);
            view.findViewById(AppResources.Ids.progressBarLayout).setVisibility(View.GONE);
        }
        String pprice = null;
        String numBeds = null;
        String numBaths = null;
        String numSqft = null;
        String lotSqft = null;
        String listingStatus = null;
        ListingId listingIdInfo = null;
        // Every attribute below stays null when DisplayAttributes is absent. That hides the price,
        // the listing id and the lot size row.
        DisplayAttributes displayAttributes = prop.getDisplayAttributes();
        if (displayAttributes != null) {
            pprice = displayAttributes.getDisplayPrice();
        }
        if (displayAttributes != null) {
            numBeds = displayAttributes.getBeds();
        }
        if (displayAttributes != null) {
            numBaths = displayAttributes.getBaths();
        }
        if (displayAttributes != null) {
            numSqft = displayAttributes.getSqft();
        }

        if (displayAttributes != null) {
            lotSqft = displayAttributes.getAcres();
        }

        if (displayAttributes != null) {
            listingStatus = displayAttributes.getListingstatus();
        }
        if (displayAttributes != null) {
            listingIdInfo = displayAttributes.getListingid();
        }

        String pDist = prop.getDistance();
        String pStreet = prop.getStreet();
        String pCityState = prop.getCity() + ", " + prop.getState();
        String nListingId = null;
        if (listingIdInfo != null) {
            // Label "MLS#" and value "123" give "MLS# 123 ", with a trailing space.
            nListingId = listingIdInfo.getLabel() + " " + listingIdInfo.getValue() + " ";
        }
        if (pStreet != null) {
            street.setText(pStreet);
            street.setVisibility(View.VISIBLE);
        } else {
            street.setVisibility(View.GONE);
        }

        if (pCityState != null) {
            city.setText(pCityState);
            city.setVisibility(View.VISIBLE);
        } else {
            city.setVisibility(View.GONE);
        }

        if (pprice != null) {
            price.setText(pprice);
            price.setVisibility(View.VISIBLE);
        } else {
            price.setVisibility(View.GONE);
        }

        if (nListingId != null) {
            listingId.setText(nListingId);
            listingId.setVisibility(View.VISIBLE);
        } else {
            listingId.setVisibility(View.GONE);
        }

        // When the property has display blocks, old block views are removed before new ones are
        // added, so rebinding a recycled row does not stack them. Each block shows an icon when it
        // has a non-empty icon URL and shows its text label otherwise.
        DisplayBlocks displayBlocks = prop.getDisplayBlocks();
        if (displayBlocks != null) {
            ViewGroup layout = (ViewGroup) view.findViewById(AppResources.Ids.basicInfoLayout);
            layout.removeAllViews();
            Collection<DisplayBlock> c = displayBlocks.getDisplayBlocks();
            int blockSz = c != null ? c.size() : 0;
            if (blockSz > 0) {
                Iterator<DisplayBlock> dbIter = c.iterator();
                while (dbIter.hasNext()) {
                    DisplayBlock db = dbIter.next();
                    View v = View.inflate(SavedListAdapter.this, AppResources.LayoutIds.property_display_block_v1, null);
                    TextView label = (TextView) v.findViewById(AppResources.Ids.label);
                    TextView value = (TextView) v.findViewById(AppResources.Ids.value);
                    ImageView icon = (ImageView) v.findViewById(AppResources.Ids.icon);

                    Image img = db.getIcon();
                    String imgUrl = null;
                    if (img != null) {
                        imgUrl = img.getImageURL();
                    }
                    if (imgUrl != null && imgUrl.length() > 0) {
                        // The icon is requested as a square of 25 dp. If dpToPx returns 50, the
                        // URL gets "&width=50&height=50".
                        int h = ProjectUtil.dpToPx(25f);
                        int w = h;
                        imgUrl += "&width=" + w + "&height=" + h;
                        RequestBuilder<Drawable> requestBuilder = imageLoader.load(imgUrl);
                        requestBuilder
                                .into(icon);
                        icon.setVisibility(View.VISIBLE);
                        label.setVisibility(View.GONE);
                    } else {
                        icon.setVisibility(View.GONE);
                        label.setVisibility(View.VISIBLE);
                        label.setText(db.getLabel());
                    }
                    value.setText(db.getValue());
                    layout.addView(v);
                }
            }
        }
        if (lotSqft != null) {
            // The acres value is shown with the acreage symbol string added after it.
            lotSize.setText(lotSqft + getString(AppResources.Strings.acerage_symb));
            lotSizeLayout.setVisibility(View.VISIBLE);
        } else {
            lotSizeLayout.setVisibility(View.GONE);
        }

        // The listing status is added after a " : " separator. A type label "For Sale" and status
        // "Active" give "For Sale : Active".
        String status = getStatusLabel(savedProperty.getApplicationType());
        if (listingStatus != null) {
            status += " : " + listingStatus;
        }
        propertyStatus.setText(status);
        propertyStatus.setVisibility(View.VISIBLE);

        if (pDist != null && pDist.length() > 0) {
            distance.setText(pDist);
            distanceLayout.setVisibility(View.VISIBLE);
        } else {
            distanceLayout.setVisibility(View.GONE);
        }
        // the distance is never shown in the saved list
        distanceLayout.setVisibility(View.GONE);

        Courtesy Courtesy = prop.getCourtesy();

        String ResultLister_t = null;
        // Label and value are joined with a space. If both are empty the result is " ", which
        // trims to nothing and hides the courtesy row.
        if (Courtesy != null) ResultLister_t = Courtesy.getLabel() + " " + Courtesy.getValue();
        if (ResultLister_t != null && ResultLister_t.trim().length() > 0) {
            ResultLister.setText(ResultLister_t);
            courtesyLayout.setVisibility(View.VISIBLE);
        } else {
            courtesyLayout.setVisibility(View.GONE);
        }
        PropertyDetail propertyDetail = prop.getDetails();
        Disclaimer disclaimer = null;
        Image ResultBRLogo_t = null;
        if (propertyDetail != null) disclaimer = propertyDetail.getDisclaimer();
        if (disclaimer != null) ResultBRLogo_t = disclaimer.getLogo();
        // The broker logo is shown only when the disclaimer marks it for search results and
        // includes a logo image; ProjectUtil.getHeightParam() is added to its URL.
        if (disclaimer != null && disclaimer.isLogoInSearchResult() && ResultBRLogo_t != null) {
            String ResultBRLoog_tUrl = ResultBRLogo_t.getImageURL() + ProjectUtil.getHeightParam();
            Log.i("Image Download", ResultBRLoog_tUrl);
            RequestBuilder<Drawable> requestBuilder = imageLoader.load(ResultBRLoog_tUrl);
            requestBuilder
					.into(ResultBRLogo);

            ResultBRLogo.setVisibility(View.VISIBLE);
        } else {
            ResultBRLogo.setVisibility(View.GONE);
        }

        Indicators indicators = prop.getIndicators();
        Collection<Indicator> indicatorList = null;
        if (indicators != null) {
            indicatorList = indicators.getIndicators();
        }
        // Indicator types are matched without regard to case, and unknown types are ignored. If
        // two indicators share a type, the later one's text wins.
        if (indicatorList != null && indicatorList.size() > 0) {
            Iterator<Indicator> iter = indicatorList.iterator();
            while (iter.hasNext()) {
                final Indicator indicator = iter.next();
                String indicatorType = indicator.getType();
                if ("NL".equalsIgnoreCase(indicatorType)) {
                    newListingText.setText(indicator.getMessage());
                    newListingText.setVisibility(View.VISIBLE);
                } else if ("WLL".equalsIgnoreCase(indicatorType)) {
                    if (listingProviderIndicator != null) {
                        listingProviderIndicator.setText(indicator.getMessage());
                        listingProviderIndicator.setVisibility(View.VISIBLE);
                    }
                } else if ("PR".equalsIgnoreCase(indicatorType)) {
                    // Shows the percentage with a "%" after it. The arrow points down only for
                    // direction "D"; any other direction, null included, shows the up arrow.
                    pricePercentageLayout.setVisibility(View.VISIBLE);
                    PriceChange pchange = indicator.getPchange();
                    String Previous_Price = pchange.getPreviousPrice();
                    pricePercentage.setText(pchange.getPercentChange() + "%");
                    ImageView priceChangeIndicatorImage = (ImageView) pricePercentageLayout
                            .findViewById(AppResources.Ids.priceChangeIndicatorImage);
                    priceChangeIndicatorImage.setImageResource("D".equalsIgnoreCase(pchange.getChangeDirection()) ? AppResources.Drawables.price_down
                            : AppResources.Drawables.price_up);
                    pricePercentageLayout.invalidate();
                } else if ("OH".equalsIgnoreCase(indicatorType)) {

                    // The text is the indicator message, ": " and the first schedule's display
                    // text. Tapping the row opens the schedule picker for this indicator and
                    // property.
                    openHouseText.setText(indicator.getMessage() + ": " + getOpenHouseText(indicator));
                    openHouseLayout.setVisibility(View.VISIBLE);
                    openHouseLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleAction(indicator, prop);
                        }
                    });
                }
            }
        }

        // The notification icon appears only when the config value equals "true" without regard to
        // case; a missing value hides it. When shown, it has the active icon only if settings
        // exist and are active.
        if (!"true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATIONS_ENABLED"))) {
            view.findViewById(AppResources.Ids.editNotification).setVisibility(View.GONE);
        } else {
            ImageView editNotification = (ImageView) view.findViewById(AppResources.Ids.editNotification);
            NotificationSettings notificationSettings = savedProperty.getNotificationSettings();
            editNotification
                    .setImageResource(notificationSettings != null && notificationSettings.isActive() ? AppResources.Drawables.notify
                            : AppResources.Drawables.notify_off);
            editNotification.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void bindSearchView(View view, SavedSearch savedSearch) {
        view.setTag(savedSearch);
        TextView searchParamDisplay1 = (TextView) view.findViewById(AppResources.Ids.searchParamDisplay1);
        TextView searchParamDisplay2 = (TextView) view.findViewById(AppResources.Ids.searchParamDisplay2);
        TextView searchParamDisplay3 = (TextView) view.findViewById(AppResources.Ids.searchParamDisplay3);
        String searchName = savedSearch.getName();
        String areaInfo = savedSearch.getAreaInfo();
        String moreInfo = savedSearch.getSearchInfo();
        if (searchName != null) {
            searchParamDisplay1.setText(searchName);
            searchParamDisplay1.setVisibility(View.VISIBLE);
        } else {
            searchParamDisplay1.setVisibility(View.GONE);
        }
        if (areaInfo != null) {
            searchParamDisplay2.setText(areaInfo);
            searchParamDisplay2.setVisibility(View.VISIBLE);
        } else {
            searchParamDisplay2.setVisibility(View.GONE);
        }

        if (moreInfo != null) {
            searchParamDisplay3.setText(moreInfo);
            searchParamDisplay3.setVisibility(View.VISIBLE);
        } else {
            searchParamDisplay3.setVisibility(View.GONE);
        }

        if (!"true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATIONS_ENABLED"))) {
            view.findViewById(AppResources.Ids.editNotification).setVisibility(View.GONE);
        } else {
            ImageView editNotification = (ImageView) view.findViewById(AppResources.Ids.editNotification);
            NotificationSettings notificationSettings = savedSearch.getNotificationSettings();
            editNotification
                    .setImageResource(notificationSettings != null && notificationSettings.isActive() ? AppResources.Drawables.notify
                            : AppResources.Drawables.notify_off);
            editNotification.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes a single View, which fits use as a layout click handler. The tag is read from the
     * button's direct parent, so the button must sit right under the row root that
     * bindPropertyView tagged.
     */
    public void editSaveListing(View button) {
        if (button != null) {
            View parent = (View) button.getParent();
            Object prop = parent.getTag();
            if (prop != null) {
                final SavedProperty savedProperty = (SavedProperty) prop;
                openListingEditor(savedProperty);
            }
        }
    }

    /**
     * Reads the SavedSearch tag from the button's direct parent, so the button must be a direct
     * child of the row that bindSearchView tagged.
     */
    public void editSavedSearch(View button) {
        if (button != null) {
            View parent = (View) button.getParent();
            Object prop = parent.getTag();
            if (prop != null) {
                SavedSearch savedSearch = (SavedSearch) prop;
                openSearchEditor(savedSearch);
            }
        }
    }

    /**
     * Builds a dialog with one entry per open-house schedule. It cannot be cancelled, so it closes
     * only through Cancel or by picking an entry.
     */
    protected void handleAction(final Indicator indicator, final Property property) {
        Analytics.trackEvent("01-Property Details", "Selected", "Open House");
        AlertDialog.Builder builder = new AlertDialog.Builder(SavedListAdapter.this);
        builder.setCancelable(false);
        builder.setTitle(AppResources.Strings.add_to_cal);
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton(getString(AppResources.Strings.cancel_str), null);

        int idx = 0;
        final String title = indicator.getMessage();
        final List<OpenHouseSchedules> schedules = indicator.getSchedules();
        int s = schedules != null ? schedules.size() : 0;
        // The array has one slot per schedule, and idx counts the slots filled, so entries and
        // schedules share the same order.
        String[] choices = new String[s];
        if (schedules != null) {
            Iterator<OpenHouseSchedules> iter = schedules.iterator();
            while (iter.hasNext()) {
                final OpenHouseSchedules schedule = iter.next();
                String ds = schedule.getStartTime();

                SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d 'at' hh:mm aaa");
                SimpleDateFormat eventDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                try {
                    // Broker opens get the prefix "Broker Open -" with no space after it. A start
                    // at 14:30 is shown in the form "weekday, month day at 02:30 PM". A start
                    // string that cannot be parsed is shown unchanged.
                    choices[idx] = ("B".equalsIgnoreCase(schedule.getType()) ? "Broker Open -" : "") + df.format(eventDateFormat.parse(ds));
                } catch (ParseException e) {
                    Log.i("SaveListing", "Unable to parse:" + ds);
                    choices[idx] = ds;
                }
                ++idx;
            }
        }

        // The dialog opens only when there is at least one schedule; with none, a tap on the badge
        // does nothing.
        if (idx > 0) {
            // Each entry is centred and drawn on the default button background. A recycled entry
            // view is reused instead of being inflated again.
            builder.setAdapter(new ArrayAdapter<String>(SavedListAdapter.this, android.R.layout.select_dialog_item, choices) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = convertView;
                    if (v == null) {
                        v = View.inflate(parent.getContext(), android.R.layout.select_dialog_item, null);
                    }
                    TextView textView = (TextView) v.findViewById(android.R.id.text1);

                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    textView.setBackgroundResource(android.R.drawable.btn_default);

                    textView.setText(getItem(position));
                    return v;
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int pos) {
                    // The tapped position indexes schedules directly because choices was filled in
                    // the same order.
                    final OpenHouseSchedules schedule = schedules.get(pos);
                    addOpenHouseToCalendar(property, title, schedule);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
