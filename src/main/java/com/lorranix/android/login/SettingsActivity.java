/*
 * Builds a settings and about screen coloured from the brand theme returned by
 * SearchService.getBrandTheme, with fallback to app colours and the app name when there is no
 * theme. It shows the version name and code, a stored phone number or email, the signature app id
 * and the app name, plus a button for choosing the default search result view. That choice is
 * stored as an int under "default_view_new". defaultViewIndex ties together three lists by
 * position: the viewValues int array, the viewlabels string array and the rows of the choice
 * dialog. Analytics sessions start in onStart and end in onStop.
 */
package com.lorranix.android.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.config.AppResources.Colors;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.config.AppResources.LayoutIds;
import com.lorranix.android.config.AppResources.Strings;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.ProjectUtil;

public class SettingsActivity extends AppActivity {
    /**
     * Stays null when no brand theme is available, and every styling step then uses resource
     * defaults.
     */
    private BrandTheme theme = null;
    /**
     * Position of the stored view in viewValues; it stays 0 when nothing matches, so the first
     * label is shown.
     */
    int defaultViewIndex = 0;

    /**
     * Returns early when the layout has no header bar or there is no theme. Otherwise it colours
     * the header and loads a sized image into it through Glide, bypassing Glide's memory cache and
     * showing login_header while loading.
     */
    protected void applyHeaderImage() {
        ViewGroup header = (ViewGroup) findViewById(Ids.HeaderBar);
        if (header == null) return;

        theme = SearchService.getBrandTheme();
        if (theme == null) return;

        header.setBackgroundColor(theme.getHeaderColor());

        // Width and height are appended with "&", so the theme URL is used as if it already had a
        // query string. For example, a screen width of 1080 adds "&width=1080&height=" plus the
        // large image size.
        String headerImgUrl = theme.getImageUrl() + "&width=" + ProjectUtil.screenWidth + "&height=" + ProjectUtil.getLargeImageSize();
        ImageView imgView = (ImageView) header.findViewById(Ids.headerimage);
        if (ProjectUtil.urlLogEnabled)
            Log.i("URL", headerImgUrl);
        RequestBuilder requestBuilder = (RequestBuilder) Glide.with(this).load(headerImgUrl).placeholder(AppResources.Drawables.login_header);
        requestBuilder = (RequestBuilder) requestBuilder.skipMemoryCache(true);
        requestBuilder.into(imgView);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.settings_layout);
        // Assigned here and again inside applyHeaderImage, both from the same call.
        theme = SearchService.getBrandTheme();
        applyHeaderImage();
        // The stored value is one of viewValues; its position there indexes the labels array.
        int storedView = ProjectUtil.getSharedInt(this, "default_view_new");
        final int[] viewValues = getResources().getIntArray(AppResources.Arrays.viewValues);
        // The loop does not stop at a match, so if a value occurs twice the last position wins.
        for (int i = 0; i < viewValues.length; i++) {
            if (viewValues[i] == storedView) defaultViewIndex = i;
        }
        int bgColor, txtColor, txtSize;

        // Background and text colours come from the theme when it exists, and each falls back
        // separately to a resource colour.
        bgColor = theme != null ? theme.getPrimaryColor() : getResources().getColor(Colors.app_background);
        txtColor = theme != null ? theme.getTextColor() : getResources().getColor(Colors.app_text_color);
        // The medium image size is used as the text size for every label, value and the view
        // button.
        txtSize = ProjectUtil.getMediumImageSize();

        ScrollView rootView = (ScrollView) findViewById(Ids.screenView);
        rootView.setBackgroundColor(bgColor);

        TextView appVersionNumber = (TextView) findViewById(Ids.appVersionNumber);
        TextView appVersionCode = (TextView) findViewById(Ids.appVersionCode);
        TextView appPhoneNo = (TextView) findViewById(Ids.appPhoneNo);
        TextView appemail = (TextView) findViewById(Ids.appemail);
        TextView appId = (TextView) findViewById(Ids.appId);
        TextView appName = (TextView) findViewById(Ids.appName);

        TextView settingsLabel = (TextView) findViewById(Ids.settingsLabel);
        TextView showSearchResultLabel = (TextView) findViewById(Ids.showSearchResultLabel);
        TextView otherInformationLabel = (TextView) findViewById(Ids.otherInformationLabel);
        TextView versionNumberLabel = (TextView) findViewById(Ids.versionNumberLabel);
        TextView versionCodeLabel = (TextView) findViewById(Ids.versionCodeLabel);
        TextView phoneNumberLabel = (TextView) findViewById(Ids.phoneNumberLabel);
        TextView emailIDLabel = (TextView) findViewById(Ids.emailIDLabel);
        TextView applicationIDLabel = (TextView) findViewById(Ids.applicationIDLabel);
        TextView applicationNameLabel = (TextView) findViewById(Ids.applicationNameLabel);

        appVersionNumber.setTextSize(txtSize);
        appVersionCode.setTextSize(txtSize);
        appPhoneNo.setTextSize(txtSize);
        appemail.setTextSize(txtSize);
        appId.setTextSize(txtSize);
        appName.setTextSize(txtSize);
        settingsLabel.setTextSize(txtSize);
        showSearchResultLabel.setTextSize(txtSize);
        otherInformationLabel.setTextSize(txtSize);
        versionNumberLabel.setTextSize(txtSize);
        versionCodeLabel.setTextSize(txtSize);
        phoneNumberLabel.setTextSize(txtSize);
        emailIDLabel.setTextSize(txtSize);
        applicationIDLabel.setTextSize(txtSize);
        applicationNameLabel.setTextSize(txtSize);

        settingsLabel.setTextColor(txtColor);
        showSearchResultLabel.setTextColor(txtColor);
        otherInformationLabel.setTextColor(txtColor);
        versionNumberLabel.setTextColor(txtColor);
        versionCodeLabel.setTextColor(txtColor);
        phoneNumberLabel.setTextColor(txtColor);
        emailIDLabel.setTextColor(txtColor);
        applicationIDLabel.setTextColor(txtColor);
        applicationNameLabel.setTextColor(txtColor);

        appVersionNumber.setText(ProjectUtil.getAppVersionName(getApplicationContext()));
        appVersionNumber.setTextColor(txtColor);

        appVersionCode.setText(ProjectUtil.getAppVersionCode(getApplicationContext()) + "");
        appVersionCode.setTextColor(txtColor);

        // If "sausernum" contains "@" it is shown as the email and "sauseremail" is not read.
        // Otherwise it is the phone number and the email comes from "sauseremail" or is empty. If
        // "sausernum" is null, both fields are cleared even when an email is stored.
        String no = ProjectUtil.getEncryptedPref(getApplicationContext(),"sausernum");
        String email = ProjectUtil.getEncryptedPref(getApplicationContext(),"sauseremail");
        if (no != null && no.contains("@")) {
            appemail.setText(no);
            appemail.setTextColor(txtColor);
            appPhoneNo.setText("");
        } else if (no != null) {
            appPhoneNo.setText(no);
            appPhoneNo.setTextColor(txtColor);
            appemail.setTextColor(txtColor);
            appemail.setText(email == null ? "" : email);
        } else {
            appemail.setText("");
            appPhoneNo.setText("");
        }

        appId.setText(ProjectUtil.signatureAppId + "");
        appId.setTextColor(txtColor);

        appName.setText(theme != null ? theme.getName() : getString(Strings.app_name));
        appName.setTextColor(txtColor);

        final Button selectViewSpinner = (Button) findViewById(Ids.viewSelectSpinner);
        selectViewSpinner.setTextSize(txtSize);
        // The colours are swapped relative to the screen, so the button stands out from the
        // background.
        selectViewSpinner.setBackgroundColor(txtColor);
        selectViewSpinner.setTextColor(bgColor);
        // The label shown must be at the same index as the stored value's position in viewValues.
        selectViewSpinner.setText(getResources().getStringArray(AppResources.Arrays.viewlabels)[defaultViewIndex]);
        selectViewSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View source) {

                // which is the chosen dialog row and indexes viewValues and viewlabels directly,
                // so both arrays must list the choices in the same order as the dialog.
                ProjectUtil.showIconChoiceDialog("Search Result View As", defaultViewIndex, SettingsActivity.this, new String[]{"List", "Photo" }, new int[]{AppResources.Drawables.menu_list, AppResources.Drawables.photo_view,AppResources.Drawables.menu_map}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Updating the field makes the next opening of the dialog preselect this
                        // choice.
                        defaultViewIndex = which;
                        ProjectUtil.putSharedInt(SettingsActivity.this, "default_view_new", viewValues[which]);
                        String selectedTxt = getResources().getStringArray(AppResources.Arrays.viewlabels)[which];
                        selectViewSpinner.setText(selectedTxt);
                        Analytics.logEvent("01-Application Settings", "Change Default View", selectedTxt);
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // session timeout of half an hour
        new FlurryAgent.Builder().withContinueSessionMillis(30 * 60 * 1000).build(this, getString(Strings.flurry_key));
        // The builder runs on every onStart, before the session start it configures.
        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Ends the session that onStart began, so sessions stay paired with visibility.
        FlurryAgent.onEndSession(this);
    }

}
