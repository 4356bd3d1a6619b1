/*
 * Shows one listing picked from earlier search results, lets the user name it and choose
 * notification triggers, frequency and delivery channels, then saves it. onCreate resolves the
 * listing into the shared property field, and each onResume redraws the summary card from it
 * through rebindViews and bindProperty. populateViews seeds every checkbox and the on/off toggle
 * from appConfig. saveSubscription chooses one of two save paths with the NOTIFICATIONS_ENABLED
 * flag: either a JSON POST through OkHttp whose parsed reply goes to onSaveResponse on the UI
 * thread, or a SplashSearch that calls themeManager.saveListing and shows the outcome in an alert.
 */
package com.lorranix.android.fav;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.R;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.listing.ResultPage;
import com.lorranix.android.network.ApiClient;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.PositionedCrop;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.DisplayBlock;
import com.lorranix.android.xml.DisplayBlocks;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.ListingId;

import java.io.IOException;
import java.util.Collection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Save screen for a single property, built on the saved-search screen; fields such as saveName,
 * searchParams, searchPos, unitPos, brandCode and the accent colours are inherited, not declared
 * here.
 */
public class SavePropertyActivity extends SaveSearchActivity2 {

    /**
     * Tag for the logged raw response body and for JSON errors raised while building the request.
     */
    private static final String logTag = "com.lorranix.android.fav.c";
    /**
     * Resolved in onCreate and left null when searchParams is null or both positions are negative;
     * bindProperty tolerates null, while saveSubscription casts it to Listing.
     */
    protected ListingNode property;

    /**
     * Hands the property-specific layout to the superclass.
     */
    public SavePropertyActivity() {
        super(R.layout.save_property_screen);
    }

    @Override
    protected void populateViews() {
        ToggleButton notifyOnOff = (ToggleButton) findViewById(R.id.notification_on_off);
        notifyOnOff.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATIONS_DEFAULT_PROPERTY")));
        CheckBox instCb = (CheckBox) findViewById(R.id.instantCheckBox);
        CheckBox dailyCB = (CheckBox) findViewById(R.id.dailyCheckBox);
        CheckBox weeklyCB = (CheckBox) findViewById(R.id.weeklyCheckBox);
        instCb.setVisibility("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALLOW_FREQUENCY_INSTANT_PROPERTY")) ? View.VISIBLE : View.GONE);
        dailyCB.setVisibility("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALLOW_FREQUENCY_DAILY_PROPERTY")) ? View.VISIBLE : View.GONE);
        weeklyCB.setVisibility("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALLOW_FREQUENCY_WEEKLY_PROPERTY")) ? View.VISIBLE : View.GONE);
        instCb.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_FREQUENCY_INSTANT_PROPERTY")));
        dailyCB.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_FREQUENCY_DAILY_PROPERTY")));
        weeklyCB.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_FREQUENCY_WEEKLY_PROPERTY")));
        CheckBox emailCB = (CheckBox) findViewById(R.id.emailCheckBox);
        CheckBox pushCB = (CheckBox) findViewById(R.id.pushCheckBox);
        CheckBox textCB = (CheckBox) findViewById(R.id.textCheckBox);
        emailCB.setVisibility("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALLOW_DELIVERY_EMAIL_PROPERTY")) ? View.VISIBLE : View.GONE);
        pushCB.setVisibility("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALLOW_DELIVERY_PUSH_PROPERTY")) ? View.VISIBLE : View.GONE);
        textCB.setVisibility("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALLOW_DELIVERY_TEXT_PROPERTY")) ? View.VISIBLE : View.GONE);
        emailCB.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_DELIVERY_EMAIL_PROPERTY")));
        pushCB.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_DELIVERY_PUSH_PROPERTY")));
        textCB.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_DELIVERY_TEXT_PROPERTY")));
        CheckBox priceChangeCB = (CheckBox) findViewById(R.id.priceChangeCheckBox);
        CheckBox openHouseCB = (CheckBox) findViewById(R.id.openHouseCheckBox);
        CheckBox offMaketCB = (CheckBox) findViewById(R.id.offMarketCheckBox);
        priceChangeCB.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALERT_PRICE_PROPERTY")));
        openHouseCB.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALERT_OPENHOUSE_PROPERTY")));
        offMaketCB.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALERT_OFFMARKET_PROPERTY")));
        // Run last so the trigger boxes are coloured from the states just set above.
        updateCheckBoxColors();
    }

    /**
     * Fills the summary card from the given node, hiding every row whose source value is null so
     * no stale text from an earlier bind remains.
     */
    protected void bindProperty(ListingNode property) {
        TextView price = (TextView) findViewById(R.id.price);
        TextView percentCng = (TextView) findViewById(R.id.pricePercentage);
        View percentChnageLayout = findViewById(R.id.pricePercentageLayout);
        TextView street = (TextView) findViewById(R.id.street);
        TextView cityState = (TextView) findViewById(R.id.cityState);
        TextView listingId = (TextView) findViewById(R.id.listingId);
        TextView homeSize = (TextView) findViewById(R.id.homeSize);
        TextView beds = (TextView) findViewById(R.id.beds);
        TextView baths = (TextView) findViewById(R.id.baths);
        TextView lotSize = (TextView) findViewById(R.id.lotSize);
        TextView saveName = (TextView) findViewById(R.id.saveName);
        View lotSizeLayout = findViewById(R.id.lotSizeLayout);
        // Newlines in the formatted address become spaces for the one-line name field, e.g. "12
        // Elm St\nRiverton" becomes "12 Elm St Riverton".
        String addressStr = property != null ? property.formatAddress() : null;
        if (addressStr != null) {
            addressStr = addressStr.replaceAll("\\n", " ");
        }
        // A name already held in saveName wins over the address; with a null property and no saved
        // name the field gets null text.
        saveName.setText(this.saveName != null ? this.saveName : addressStr);
        TextView distance = (TextView) findViewById(R.id.distance);
        TextView propertyStatus = (TextView) findViewById(R.id.propertyStatus);
        View distanceLayout = findViewById(R.id.distanceLayout);
        View oHouseLayout = findViewById(R.id.openHouseLayout);
        TextView newText = (TextView) findViewById(R.id.newListingText);
        TextView listingProviderText = (TextView) findViewById(R.id.listingProviderIndicator);
        View courtesyLayout = findViewById(R.id.courtesyLayout);
        TextView lister = (TextView) findViewById(R.id.ResultLister);
        ImageView brLogoView = (ImageView) findViewById(R.id.ResultBRLogo);
        ImageView thumbnail = (ImageView) findViewById(R.id.ResultThumbnail);
        // These indicators are hidden before the null check and never shown again in this method,
        // so they stay hidden on every path.
        newText.setVisibility(View.GONE);
        if (listingProviderText != null) {
            listingProviderText.setVisibility(View.GONE);
        }
        oHouseLayout.setVisibility(View.GONE);
        percentChnageLayout.setVisibility(View.GONE);
        if (property == null) {
            return;
        }
        // Requests a thumbnail half the screen width; with a 1080 px screen the base URL gets
        // "&width=540&quality=0.5" appended.
        String url = property.getImageBaseUrl() +
                "&width=" + ProjectUtil.screenWidth / 2 +
                "&quality=0.5";
        Log.i("Image Download", url);
        // The corner mask is built from the activity's own property, not the argument
        final PositionedCrop transform = ProjectUtil.createCornerMask(this, this.property.getSummary());
        // Disk caching is off, so the thumbnail is fetched again on each bind; the placeholder
        // shows until the load finishes.
        Glide.with(this)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transform(transform)
                .placeholder(R.drawable.no_photo)
                .listener(new RequestListener<Drawable>() {
                    // Returning false leaves Glide's default failure handling in place; the
                    // progress overlay is hidden whether the load fails or succeeds.
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(thumbnail);
        // With no attributes every derived string below is null and its view is hidden.
        DisplayAttributes attributes = property.getAttributes();
        String priceStr = attributes != null ? attributes.getDisplayPrice() : null;
        String bedsStr = attributes != null ? attributes.getBeds() : null;
        String bathsStr = attributes != null ? attributes.getBaths() : null;
        String homeSzStr = attributes != null ? attributes.getSqft() : null;
        String lotSzStr = attributes != null ? attributes.getAcres() : null;
        String listingStatusStr = attributes != null ? attributes.getListingstatus() : null;
        ListingId listingIdCode = attributes != null ? attributes.getListingid() : null;
        String cityStateStr = null;
        // Area text is shown in the distance row further down, only when non-empty.
        String distanceStr = property.getArea();
        String streetStr = property.getStreet();
        String agentStr = null;
        // String concatenation never yields null here, so the cityState branch below always shows
        // the view; a missing part is rendered as the text "null".
        cityStateStr = property.getCity() + ", " + property.getState();
        if (listingIdCode != null) {
            // Label and value joined with a trailing space, e.g. label "ID" and value "42" give
            // "ID 42 ".
            agentStr = listingIdCode.getLabel() + " " + listingIdCode.getValue() + " ";
        }
        if (streetStr != null) {
            street.setText(streetStr);
            street.setVisibility(View.VISIBLE);
        } else {
            street.setVisibility(View.GONE);
        }
        if (cityStateStr != null) {
            cityState.setText(cityStateStr);
            cityState.setVisibility(View.VISIBLE);
        } else {
            cityState.setVisibility(View.GONE);
        }
        if (priceStr != null) {
            price.setText(priceStr);
            price.setVisibility(View.VISIBLE);
        } else {
            price.setVisibility(View.GONE);
        }
        if (agentStr != null) {
            listingId.setText(agentStr);
            listingId.setVisibility(View.VISIBLE);
        } else {
            // Without a listing id the row falls back to the unit count: a capacity of 12 shows
            // "12" followed by the units string, while null or zero hides the row.
            Integer capacity = property != null ? property.getCapacity() : null;
            if (capacity == null || capacity <= 0) {
                listingId.setVisibility(View.GONE);
            } else {
                listingId.setText(capacity + getString(R.string.units_str));
                listingId.setVisibility(View.VISIBLE);
            }
        }
        // The block container is emptied first because rebindViews runs on every resume; without
        // this each resume would append another copy of the rows.
        DisplayBlocks blks = property.getBlocks();
        if (blks != null) {
            ViewGroup infoLayout = (ViewGroup) findViewById(R.id.basicInfoLayout);
            infoLayout.removeAllViews();
            Collection<DisplayBlock> pd = blks.getDisplayBlocks();
            int blockCount = pd != null ? pd.size() : 0;
            if (blockCount > 0) {
                for (DisplayBlock pp : pd) {
                    View blockView = View.inflate(this, R.layout.property_display_block_v1, null);
                    TextView label = (TextView) blockView.findViewById(R.id.label);
                    TextView value = (TextView) blockView.findViewById(R.id.value);
                    ImageView icon = (ImageView) blockView.findViewById(R.id.icon);
                    Image imgIcon = pp.getIcon();
                    String imgUrl = imgIcon != null ? imgIcon.getImageURL() : null;
                    // Icon and label are mutually exclusive per row: a missing or empty icon URL
                    // shows the text label, otherwise only the icon.
                    if (imgUrl == null || imgUrl.length() <= 0) {
                        icon.setVisibility(View.GONE);
                        label.setVisibility(View.VISIBLE);
                        label.setText(pp.getLabel());
                    } else {
                        // Square icon sized 25 dp in pixels; at a density giving 50 px the URL
                        // gets "&width=50&height=50".
                        int dim = ProjectUtil.dpToPx(25.0F);
                        url = imgUrl + "&width=" + dim + "&height=" + dim;
                        Glide.with(this).load(url).into(icon);
                        icon.setVisibility(View.VISIBLE);
                        label.setVisibility(View.GONE);
                    }
                    value.setText(pp.getValue());
                    infoLayout.addView(blockView);
                }
            }
        }
        if (lotSzStr != null) {
            // Acreage symbol string is appended to the raw lot size value.
            lotSize.setText(lotSzStr + getString(R.string.acerage_symb));
            lotSizeLayout.setVisibility(View.VISIBLE);
        } else {
            lotSizeLayout.setVisibility(View.GONE);
        }
        if (listingStatusStr != null) {
            propertyStatus.setText(listingStatusStr);
            propertyStatus.setVisibility(View.VISIBLE);
        } else {
            propertyStatus.setVisibility(View.GONE);
        }

        if (distanceStr != null && distanceStr.length() > 0) {
            distance.setText(distanceStr);
            distanceLayout.setVisibility(View.VISIBLE);
        } else {
            distanceLayout.setVisibility(View.GONE);
        }
        // The courtesy block is always hidden on this screen.
        courtesyLayout.setVisibility(View.GONE);
        // The toggle goes back to the configured default on each bind, so a change the user made
        // is reset when the activity resumes.
        ToggleButton notifyOnOff = (ToggleButton) findViewById(R.id.notification_on_off);
        notifyOnOff.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATIONS_DEFAULT_PROPERTY")));
        // The notification settings block is shown only when NOTIFICATIONS_ENABLED is "true", the
        // same flag that picks the save path in saveSubscription.
        if (!"true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATIONS_ENABLED"))) {
            findViewById(R.id.notificationConfigLayout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.notificationConfigLayout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the card from the resolved property, then passes null to the inherited subscription
     * UI update.
     */
    protected void rebindViews() {
        bindProperty(property);
        updateNotificationSubscriptionUI(null);
    }

    @Override
    protected void saveSubscription() {
        TextView txt = (TextView) findViewById(R.id.saveName);
        ToggleButton notifyOnOff = (ToggleButton) findViewById(R.id.notification_on_off);
        boolean notificationsOn = notifyOnOff.isChecked();
        boolean notificationsEnabled = "true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATIONS_ENABLED"));
        // Concatenation with "" turns the CharSequence into a String; an empty name shows the
        // alert and nothing is sent.
        final String subscriptionName = "" + txt.getText();
        if (subscriptionName == null || subscriptionName.length() < 1) {
            ProjectUtil.showErrorAlertFinish(getString(R.string.no_savename_error), this, false);
        } else {
            if (notificationsEnabled) {
                String userGUID = ProjectUtil.getGuid(this);
                boolean pcInterest = false, ohInterest = false, omInterest = false;
                boolean freqInstant = false, freqDaily = false, freqWeekly = false;
                boolean deliverEmail = false, deliverPush = false, deliverText = false;
                // With the toggle off every flag stays false, so the request still goes out with
                // all frequencies and channels false and an empty trigger array.
                if (notificationsOn) {
                    CheckBox pcCb = (CheckBox) findViewById(R.id.priceChangeCheckBox);
                    pcInterest = pcCb.isChecked();
                    CheckBox ohCb = (CheckBox) findViewById(R.id.openHouseCheckBox);
                    ohInterest = ohCb.isChecked();
                    CheckBox omCb = (CheckBox) findViewById(R.id.offMarketCheckBox);
                    omInterest = omCb.isChecked();
                    CheckBox instCb = (CheckBox) findViewById(R.id.instantCheckBox);
                    freqInstant = instCb.isChecked();
                    CheckBox dailyCB = (CheckBox) findViewById(R.id.dailyCheckBox);
                    freqDaily = dailyCB.isChecked();
                    CheckBox weeklyCB = (CheckBox) findViewById(R.id.weeklyCheckBox);
                    freqWeekly = weeklyCB.isChecked();
                    CheckBox emailCB = (CheckBox) findViewById(R.id.emailCheckBox);
                    deliverEmail = emailCB.isChecked();
                    CheckBox pushCB = (CheckBox) findViewById(R.id.pushCheckBox);
                    deliverPush = pushCB.isChecked();
                    CheckBox textCB = (CheckBox) findViewById(R.id.textCheckBox);
                    deliverText = textCB.isChecked();
                }
                JSONObject inputs = new JSONObject();
                try {
                    // putOpt skips null values, so a null user GUID or status leaves its key out
                    // of the request instead of failing.
                    inputs.putOpt("application_snowflake", getString(R.string.app_id));
                    inputs.putOpt("user_guid", userGUID);
                    inputs.putOpt("frequency_instant", freqInstant);
                    inputs.putOpt("frequency_daily", freqDaily);
                    inputs.putOpt("frequency_weekly", freqWeekly);
                    inputs.putOpt("email", deliverEmail);
                    inputs.putOpt("push", deliverPush);
                    inputs.putOpt("sms", deliverText);
                    inputs.putOpt("subscription_name", subscriptionName);
                    // Triggers are added in a fixed order; with only open house and off market
                    // checked the array is ["open_house","off_market"].
                    JSONArray arr = new JSONArray();
                    if (pcInterest) {
                        arr.put("price_change");
                    }
                    if (ohInterest) {
                        arr.put("open_house");
                    }
                    if (omInterest) {
                        arr.put("off_market");
                    }
                    inputs.put("notification_method", arr);
                    // These lines require property to be a Listing with a source, since they cast
                    // it and read its brand code, URL and status.
                    inputs.put("leadBrand", property.getSource().getBrandCode());
                    inputs.put("notification_type", "saved_property");
                    inputs.put("subscribe_for_id", ((Listing) property).getListingUrl());
                    inputs.putOpt("applicationType", ((Listing) property).getStatus());
                    // The dialog can't be dismissed by the user; it is shown only after the whole
                    // body has been built, so a JSONException above never leaves it open.
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.setInverseBackgroundForced(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    // Endpoint is the app tag followed by "notification/subscription"; the URL and
                    // body are logged only when URL logging is on.
                    String url = ProjectUtil.getAppTag(this) + "notification/subscription";
                    if (ProjectUtil.urlLogEnabled) {
                        Log.i("URL", url);
                        Log.i("URL parameters", inputs.toString());
                    }
                    // OkHttp runs these callbacks on a background thread. A failure dismisses the
                    // dialog, logs, and shows the save error to the user.
                    Callback handler = new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            progressDialog.dismiss();
                            e.printStackTrace();
                            showSaveError(R.string.problem_saving_prop);
                        }

                        // The body is read once as a string; a body that isn't a JSON object is
                        // only printed, and onSaveResponse is not called on that path.
                        @Override
                        public void onResponse(Call call, final Response response) throws IOException {
                            progressDialog.dismiss();
                            final String rsp = response.body().string();
                            Log.e(logTag, "okhttp:" + rsp);
                            try {
                                final JSONObject jsonRsp = new JSONObject(rsp);
                                // The parsed reply and the response are passed to onSaveResponse
                                // on the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onSaveResponse(jsonRsp, response);
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // JSON body posted with the API key from resources, the token kept in
                    // encrypted preferences and the current locale tag as headers.
                    MediaType JSON = MediaType.parse("application/json");
                    RequestBody body = RequestBody.create(JSON, inputs.toString());
                    Request request = new Request.Builder()
                            .url(url)
                            .post(body)
                            .header("X-LORRANIX-API-KEY", getString(R.string.sa_api_key))
                            .header("X-LORRANIX-TGT", ProjectUtil.getEncryptedPref(ProjectUtil.appContext, "tgt"))
                            .header("Accept-Language", ProjectUtil.getLocaleTag())
                            .build();
                    progressDialog.show();
                    // Enqueued asynchronously; control returns at once and the result comes back
                    // through handler.
                    ApiClient.getClient().newCall(request).enqueue(handler);
                } catch (JSONException e) {
                    Log.i(logTag, " JSON Exception ", e);
                }
            } else {
                // Save without notifications: runSearch stores the return of saveListing in
                // result, which onSearchSuccess reads.
                SplashSearch favSearch = new SplashSearch(this, 1,
                        getString(R.string.saving_fav_prop), false) {
                    String result = null;

                    @Override
                    protected void onSearchSuccess() {
                        // A non-empty result is itself shown as the message with refresh set;
                        // otherwise the provider's last error message is used, or the generic
                        // save-problem string when that is empty too.
                        String errorMsg = null;
                        boolean refresh = false;
                        if (result != null && result.length() > 0) {
                            errorMsg = result;
                            refresh = true;
                        } else {
                            errorMsg = DataProvider.getErrorMessage();
                            if (errorMsg == null || errorMsg.length() <= 0) {
                                errorMsg = SavePropertyActivity.this.getString(R.string.problem_saving_prop);
                            }
                        }
                        ProjectUtil.showErrorAlertFinish(errorMsg, SavePropertyActivity.this, refresh);
                    }

                    @Override
                    protected void runSearch() {
                        // Saves by listing URL under the chosen name and the inherited brand code.
                        result = themeManager.saveListing(((Listing) property).getListingUrl(), subscriptionName, brandCode);
                    }
                };
                favSearch.startSearch();
            }
        }
    }

    @Override
    protected void updateCheckBoxColors() {
        CheckBox priceChangeCb = (CheckBox) findViewById(R.id.priceChangeCheckBox);
        CheckBox openHouseCb = (CheckBox) findViewById(R.id.openHouseCheckBox);
        CheckBox offMarketCb = (CheckBox) findViewById(R.id.offMarketCheckBox);
        priceChangeCb.setBackgroundColor(priceChangeCb.isChecked() ? accentColor : Color.GRAY);
        openHouseCb.setBackgroundColor(openHouseCb.isChecked() ? accentColor : Color.GRAY);
        offMarketCb.setBackgroundColor(offMarketCb.isChecked() ? accentColor : Color.GRAY);
        priceChangeCb.setTextColor(priceChangeCb.isChecked() ? accentTextColor : Color.WHITE);
        openHouseCb.setTextColor(openHouseCb.isChecked() ? accentTextColor : Color.WHITE);
        offMarketCb.setTextColor(offMarketCb.isChecked() ? accentTextColor : Color.WHITE);
        super.updateCheckBoxColors();
    }

    @Override
    public void onCheckboxClicked(View view) {
        switch (view.getId()) {
            case R.id.priceChangeCheckBox:
            case R.id.openHouseCheckBox:
            case R.id.offMarketCheckBox:
                CheckBox priceChangeCb = (CheckBox) findViewById(R.id.priceChangeCheckBox);
                CheckBox openHouseCb = (CheckBox) findViewById(R.id.openHouseCheckBox);
                CheckBox offMarketCb = (CheckBox) findViewById(R.id.offMarketCheckBox);
                boolean priceChange = priceChangeCb.isChecked();
                boolean openHouse = openHouseCb.isChecked();
                boolean offMarket = offMarketCb.isChecked();
                if (!(priceChange || openHouse || offMarket)) {
                    ProjectUtil.showErrorAlertFinish(getString(R.string.select_notif_trigger), this, false);
                    CheckBox cb = (CheckBox) view;
                    cb.setChecked(true);
                }
                break;
            default:
                super.onCheckboxClicked(view);
        }
        updateCheckBoxColors();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ProjectUtil.checkAppKilled(this)) {
            return;
        }
        // With unitPos set, the child at searchPos is read and, when it is a ResultPage, replaced
        // by its child at unitPos; e.g. searchPos 3 and unitPos 1 on a page select that page's
        // second child. A non-page child at searchPos is used as it is.
        if (searchParams != null) {
            if (unitPos >= 0) {
                property = searchParams.getChild(searchPos);
                if (property instanceof ResultPage) {
                    property = property.getChild(unitPos);
                }
            } else if (searchPos >= 0) {
                property = searchParams.getChild(searchPos);
            }
        }
        initUi();
    }

    @Override
    public void onResume() {
        super.onResume();
        rebindViews();
    }
}
