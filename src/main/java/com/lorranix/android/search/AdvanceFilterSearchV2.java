/*
 * Builds an advanced search form from refine settings fetched from the server, then turns the
 * user's choices into extra parameters on the shared SearchService before opening the results
 * screen. onCreate picks the listing type and calls loadRefineSettings, whose response goes
 * through onRefineSettingsLoaded and applyRefineValues into buildRefineForm, which adds one widget
 * per option. Each widget starts from refineValues (saved defaults or the caller's parameters) and
 * records changes in selectedParams, keyed by the option's @name. onSearch copies selectedParams
 * into refineValues, sends them as URL-encoded extra parameters, and picks a search type from the
 * address field and countryCode. Country, province and city choices come from dialogs that read
 * the country lists cached in HomeActivity.refineSettings.
 */
package com.lorranix.android.search;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarFinalValueListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.AppApplication;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.Logger;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.CityListAdapter;
import com.lorranix.android.util.GpsManager;
import com.lorranix.android.util.LocationListener;
import com.lorranix.android.util.PermissionHelper;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.CountryList;
import com.lorranix.android.xml.ProvienceState;
import com.lorranix.android.xml.ProvinceStateList;
import com.lorranix.android.xml.RefineSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The advanced search form. This activity displays search criteria
 * fields for a full search query. Presented in a single page.
 */
@SuppressWarnings("deprecation")
public class AdvanceFilterSearchV2 extends AppActivity implements LocationListener {

    private static final String TAG = "AdvanceFilterSearchV2";

    /**
     * Placeholder text meaning "search around the device position". It is replaced from a string
     * resource in onCreate, and onSearch and isSearchableAddress compare the field text against it
     * case-insensitively.
     */
    private static String currentLocationLabel = "Current Location";

    /**
     * Seeded from the cached last fix when the activity is constructed, then replaced by
     * onLocationChanged and by each requestLastLocation call in listenGPS, runSearch and onSearch.
     */
    private Location currentLocation = GpsManager.getLastLocation();

    private GpsManager locationProvider = null;

    /**
     * Vertical margin in pixels, put above and below every option row that buildRefineForm adds.
     */
    static int optionSpacing = ProjectUtil.dpToPx(5);

    protected SearchService apiClient = null;

    /**
     * searchType comes from the launching intent (-1 when absent) and controls the starting text
     * of the address field. defaultView comes from a shared preference, which the intent can
     * override.
     */
    private int searchType = -1, defaultView;

    /**
     * Both are read from the same "searchparams" intent extra. A HashMap in savedSearchParams
     * seeds the widgets, and a null searchParams is what lets onSearch store the choices as new
     * per-type defaults.
     */
    private Serializable searchParams, savedSearchParams;

    /**
     * Last submitted choices for each listing type, keyed by listing type and then by parameter
     * name. They are loaded from an encrypted preference in onCreate and refreshed in onSearch.
     */
    protected Map<String, Map<String, String>> savedDefaults = new HashMap<>();

    protected Map<String, String> refineValues = null, selectedParams = null;

    /**
     * Application type the form was last built for. It is sent to the service by onSearch and is
     * used to choose the matching CountryList.
     */
    private String listingType;

    /**
     * Assigned only by addAddressInputOption, so it stays null until the settings include an
     * INPUT_FIELD option.
     */
    AutoCompleteTextView addressField;

    private int resultsPerPage = 0;

    /**
     * Assigned in showCountryPicker. The country rows in showCountryList read it to compute their
     * padding.
     */
    private Resources resources;
    PermissionHelper permissionHelper;
    /**
     * A null or "US" value selects the domestic address path in onSearch. Any other value requires
     * city (and province) choices.
     */
    protected String countryCode;
    /**
     * Name of the province parameter for the chosen country. When it is set, onSearch refuses an
     * international search that has no value under this key.
     */
    protected String provinceKey;
    List<String> savedAddresses;


    private void onOptionClick(View b) {
        TextView tv = (TextView) b;
        ViewParent parent = tv.getParent();
        if (parent instanceof LinearLayout) {
            LinearLayout ll = (LinearLayout) parent;
            int c = ll.getChildCount();
            for (int i = 0; i < c; i++) {
                // Every child of the row is assumed to be a TextView, because addButtonGroupOption
                // adds nothing else to it.
                TextView rb = (TextView) ll.getChildAt(i);
                highlightOption(rb, rb == b);
            }
            String dataType;
            Object tag = ll.getTag();
            try {
                if (tag instanceof JSONObject) {
                    JSONObject obj = (JSONObject) tag;
                    JSONObject option = (JSONObject) tv.getTag();
                    dataType = obj.isNull("@type") ? "" : obj.getString("@type");
                    String name = obj.isNull("@name") ? "" : obj.getString("@name");
                    String key = option.getString("key");

                    // A DATA_TYPE group never writes a parameter. It only switches listingType,
                    // which happens once loadRefineSettings succeeds.
                    if (!"DATA_TYPE".equalsIgnoreCase(dataType))
                        selectedParams.put(name, option.getString("key"));
                    else if ("DATA_TYPE".equalsIgnoreCase(dataType) && !key.equalsIgnoreCase(listingType)) {
                        loadRefineSettings(key);
                    } else
                        Log.i(TAG, "Empty Data type value: " + listingType);
                }
            } catch (JSONException e) {
                Log.i(TAG, e.getMessage(), e);
            }
        }

        Log.i(TAG, tv.getText() + " Clicked");
    }

    /**
     * Adds a labelled toggle for an option whose "refineOption" holds one value object. Turning
     * the toggle on stores that value's key under the option name, and turning it off removes the
     * name from selectedParams.
     */
    private void addToggleOption(ViewGroup screenArea, final JSONObject refineOption) {
        View v = View.inflate(this, AppResources.LayoutIds.toggle_layout, null);
        try {
            String label = refineOption.getString("@label");
            final String name = refineOption.getString("@name");
            final JSONObject valueObj = refineOption.getJSONObject("refineOption");

            TextView titleTV = (TextView) v.findViewById(AppResources.Ids.label);
            ToggleButton toggleButton = (ToggleButton) v.findViewById(AppResources.Ids.toggle);
            titleTV.setText(label);

            boolean val = valueObj.isNull("@selected") ? false : valueObj.getBoolean("@selected");
            String currentValue = refineValues.get(name);
            String valueKey = valueObj.getString("key");
            // The @selected flag is used when nothing is stored for this name. Otherwise the
            // toggle is on only when the stored value matches the key, ignoring case.
            val = refineValues.isEmpty() || currentValue == null ? val : valueKey.equalsIgnoreCase(currentValue);
            toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        if (isChecked)
                            selectedParams.put(name, valueObj.getString("key"));
                        else
                            selectedParams.remove(name);
                    } catch (JSONException e) {
                        Log.i(TAG, e.getMessage(), e);
                    }
                }
            });
            // The listener is attached before this call, so setting a fresh toggle to true fires
            // it and records the parameter at build time.
            toggleButton.setChecked(val);
            LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(0, optionSpacing, 0, optionSpacing);
            screenArea.addView(v, params);
        } catch (JSONException e) {
            Log.i(TAG, e.getMessage(), e);
        }
    }

    /**
     * Adds a row showing the option label and the current selection. Tapping the row opens a
     * dialog: a checklist when multiSelect is true, a plain list otherwise. The items and checked
     * arrays are shared between the initial pass and the dialog listeners, so the dialog reopens
     * with the last state. For multi-select, the first option acts as an "all" entry.
     */
    private void addDropDownOption(ViewGroup screenArea, final JSONObject refineOption, final boolean multiSelect) {
        View v = View.inflate(this, AppResources.LayoutIds.drop_down, null);
        try {
            final String label = refineOption.getString("@label");
            final String name = refineOption.getString("@name");

            TextView titleTV = (TextView) v.findViewById(AppResources.Ids.title);
            final TextView valueTV = (TextView) v.findViewById(AppResources.Ids.selection);
            View layout = v.findViewById(AppResources.Ids.selectionLayout);
            titleTV.setText(label);

            JSONArray options = refineOption.getJSONArray("refineOption");
            // The arrays are sized once from the option count and keep the server order, so index
            // i always refers to the same option in items, checked and options.
            final int count = options.length();
            final String[] items = new String[count];
            final boolean[] checked = new boolean[count];
            StringBuilder valueBuilder = new StringBuilder();
            StringBuilder keys = new StringBuilder();
            boolean val;
            String currentValue = refineValues.get(name);
            for (int i = 0; i < count; i++) {
                JSONObject optionObj = options.getJSONObject(i);
                items[i] = optionObj.getString("value");
                String key = optionObj.getString("key");

                // With no stored values at all, @selected decides. With a stored value for this
                // name, a multi-select row uses a substring test on the comma-joined keys and a
                // single-select row needs an exact match. Anything else falls back to @selected.
                if (refineValues.isEmpty())
                    val = optionObj.isNull("@selected") ? false : optionObj.getBoolean("@selected");
                else if (currentValue != null) {
                    if (currentValue != null)
                        val = multiSelect ? currentValue.contains(key) : currentValue.equalsIgnoreCase(key);
                    else val = false;
                } else
                    val = optionObj.isNull("@selected") ? false : optionObj.getBoolean("@selected");
                // Once the first option is checked, later rows still record their state but are
                // left out of the shown text and the stored keys. An initial "all" selection is
                // therefore saved as that single key.
                if (!checked[0]) {

                    checked[i] = val;
                    if (checked[i]) {
                        if (valueBuilder.length() > 0) {
                            valueBuilder.append(',');
                            keys.append(',');
                        }
                        valueBuilder.append(items[i]);
                        keys.append(optionObj.getString("key"));
                    }
                } else {
                    checked[i] = val;
                }
            }
            // An "all" selection in a multi-select list marks every other row too, so the dialog
            // opens fully checked.
            if (checked[0] && multiSelect)
                for (int i = 1; i < checked.length; i++) {
                    checked[i] = true;
                }

            // The parameter is written only when at least one option is checked. Otherwise the
            // name stays absent from selectedParams.
            if (keys.length() > 0) {
                selectedParams.put(name, keys.toString());
            }
            valueTV.setText(valueBuilder.toString());

            layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AdvanceFilterSearchV2.this);
                    if (multiSelect) {

                        // The listener updates both the shared array and the dialog's ListView, so
                        // the array and the visible checks stay in step during the dialog.
                        builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int pos, boolean chk) {
                                checked[pos] = chk;
                                AlertDialog dlg = (AlertDialog) arg0;
                                ListView lst = dlg.getListView();
                                lst.setItemChecked(pos, chk);
                                // Example with rows All, A, B: checking All checks A and B.
                                // Unchecking B then finds a gap and clears All. Unchecking All
                                // while A and B stay checked finds no gap, so All is turned back
                                // on.
                                if (pos == 0 && chk) {
                                    // all is checked
                                    for (int i = 1; i < items.length; i++) {
                                        checked[i] = true;
                                        lst.setItemChecked(i, true);
                                    }
                                } else {
                                    boolean all = true;
                                    for (int i = 1; i < items.length; i++) {
                                        if (all && lst.isItemChecked(i)) {
                                            all = true;
                                        } else {
                                            all = false;
                                        }
                                        if (!all) break;
                                    }
                                    checked[0] = all;
                                    lst.setItemChecked(0, all);
                                }
                            }
                        });
                        // The dialog can't be cancelled, so it is closed through the OK or Cancel
                        // button.
                        builder.setCancelable(false);
                        builder.setTitle(getString(AppResources.Strings.select_str) + " " + label);
                        builder.setPositiveButton(AppResources.Strings.btn_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Rebuilds the shown text (joined by ", ") and the stored keys
                                // (joined by ",") from the checked array. No checked row removes
                                // the parameter.
                                dialog.cancel();
                                StringBuilder sb = new StringBuilder();
                                StringBuilder values = new StringBuilder();
                                for (int i = 0; i < count; i++) {
                                    try {
                                        JSONObject optionObj = options.getJSONObject(i);
                                        String key = optionObj.getString("key");

                                        if (checked[i]) {

                                            if (sb.length() > 0) {
                                                sb.append(", ");
                                            }
                                            if (values.length() > 0)
                                                values.append(",");
                                            values.append(key);//Keys
                                            sb.append(items[i]);//Values
                                            // A checked first row stops the scan, so "all" is
                                            // stored as its own key and none of the others are
                                            // added.
                                            if (i == 0)
                                                break;
                                        }
                                    } catch (JSONException e) {
                                        Log.i(TAG, e.getMessage(), e);
                                    }
                                }
                                valueTV.setText(sb.toString());
                                if (values.length() > 0) {
                                    selectedParams.put(name, values.toString());
                                } else {
                                    selectedParams.remove(name);
                                }
                            }
                        });

                        builder.setNegativeButton(AppResources.Strings.cancel_str, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();
                            }
                        });

                    } else {
                        // A single-select tap shows the option's value and stores its key. A
                        // missing or empty key removes the parameter, so such an option works as
                        // "no filter".
                        builder.setItems(items, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    JSONObject option = options.getJSONObject(which);
                                    valueTV.setText(option.getString("value"));
                                    String key = option.isNull("key") ? "" : option.getString("key");
                                    if (key.length() > 0)
                                        selectedParams.put(name, key);
                                    else
                                        selectedParams.remove(name);
                                } catch (JSONException e) {
                                    Log.i(TAG, e.getMessage(), e);
                                }

                            }
                        });
                        builder.setTitle(getString(AppResources.Strings.select_str) + " " + label);
                    }

                    builder.create().show();
                }
            });
            LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(0, optionSpacing, 0, optionSpacing);
            screenArea.addView(v, params);
        } catch (JSONException e) {
            Log.i(TAG, e.getMessage(), e);
        }
    }

    /**
     * Checked buttons get a black background and unchecked ones a fixed lighter color. The buttons
     * always use white text.
     */
    private void highlightOption(TextView v, Boolean checked) {
        v.setBackgroundColor(checked ? Color.BLACK : 0xd8d9d9d9);
    }

    /**
     * Requests the refine settings as JSON for appType. While the request runs, the form is hidden
     * and the progress view is shown. onSearch reads that progress view to ignore taps during
     * loading. Both outcomes are handed back to the UI thread through runOnUiThread, because the
     * callback fires outside it.
     */
    private void loadRefineSettings(final String appType) {
        StringBuilder requestURL = new StringBuilder(DataProvider.baseUrl).append("RefineSettingsFlex.action")
                .append("?showJSON=true&sigId=" + ProjectUtil.getSignatureAppId(this));

        Callback requestCallback = new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure is reported as a null response, which onRefineSettingsLoaded
                // turns into a communication error.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onRefineSettingsLoaded(appType, null);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A body that doesn't parse as JSON is only logged, and onRefineSettingsLoaded is
                // not called for it.
                String data = response.body().string();
                try {
                    final JSONObject ret = new JSONObject(data);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onRefineSettingsLoaded(appType, ret);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        findViewById(AppResources.Ids.screenArea).setVisibility(View.GONE);
        findViewById(AppResources.Ids.progress).setVisibility(View.VISIBLE);
        apiClient.sendOkHttpRequestWithCode(appType, this, requestURL, requestCallback);
    }

    /**
     * Commits appType as the listing type and builds the form only when the response has no
     * "error" member. A null response gets the communication-error message and an error member
     * gets the server-response message. Both go through showErrorAlertFinish.
     */
    private void onRefineSettingsLoaded(final String appType, JSONObject response) {
        int errorRes = 0;
        if (response != null)
            if (response.isNull("error")) {
                listingType = appType;

                findViewById(AppResources.Ids.screenArea).setVisibility(View.VISIBLE);
                findViewById(AppResources.Ids.progress).setVisibility(View.GONE);
                applyRefineValues(response);

                return;
            } else {
                errorRes = AppResources.Strings.trouble_server_response;
            }
        else
            errorRes = AppResources.Strings.server_communication_error;
        ProjectUtil.showErrorAlertFinish(getString(errorRes), this, true);
    }

    /**
     * Picks where widget values come from. A HashMap passed in by the caller wins. Without caller
     * parameters the saved defaults for the current listing type are used, and with neither the
     * map is empty. selectedParams is reset here so that only the widgets built next add entries.
     */
    private void applyRefineValues(JSONObject response) {
        if (savedSearchParams == null) {
            refineValues = savedDefaults.get(listingType);
            if (refineValues == null) {
                refineValues = new HashMap<>();
            }
        } else if (savedSearchParams instanceof HashMap)
            refineValues = (HashMap<String, String>) savedSearchParams;
        else
            refineValues = new HashMap<>();
        selectedParams = new HashMap<>();
        buildRefineForm(response);

    }

    /**
     * Sets the address row's starting state from searchType and the parameters already on the
     * service. Current-location searches (type 10 or 0) show the placeholder and the flag for the
     * GPS country. Saved-search and map types show their fixed labels. Otherwise a non-US country
     * from the extras or stored values switches the row to a city spinner. A US or absent country
     * shows a text address instead. Several branches return early, so the closing lines only run
     * for the fixed-label and plain-address cases.
     */
    private void setupAddressField(View addressLayout) {

        final AutoCompleteTextView addressEdit = (AutoCompleteTextView) addressLayout.findViewById(AppResources.Ids.addressField);
        final Spinner citySpinner = (Spinner) addressLayout.findViewById(AppResources.Ids.citySpinner);
        if (searchType == 10 || searchType == 0) {
            addressEdit.setText(currentLocationLabel);
            String country = ProjectUtil.getCountryCode2(this, locationProvider.requestLastLocation());
            ImageView imageView = (ImageView) addressLayout.findViewById(AppResources.Ids.countrySelect);

            if (country != null) {
                String fileName = country + ".png";
                Bitmap bitmap = loadFlagBitmap(fileName.toLowerCase());
                if (bitmap != null) {
                    // Flags are scaled to 60dp squares. The flag view is hidden (GONE) when no
                    // asset matches.
                    imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, ProjectUtil.dpToPx(60), ProjectUtil.dpToPx(60), true));
                    imageView.setVisibility(View.VISIBLE);
                } else
                    imageView.setVisibility(View.GONE);

            } else {
                imageView.setVisibility(View.GONE);
            }
        } else if (searchType == 7) {
            addressEdit.setText("Saved Search");
        } else if (searchType == 14) {
            addressEdit.setText("Map Draw");
        } else if (searchType == 13) {
            addressEdit.setText("Map Point");
        } else if (searchType == 8) {
            addressEdit.setText("Map Search");
        } else {
            // The address extra is stored URL-encoded, so it is decoded before being shown.
            String addressStr = apiClient.getExtraParam("address");
            if (addressStr != null) {
                addressStr = URLDecoder.decode(addressStr);
            }
            String country = apiClient.getExtraParam("country");
            String city = apiClient.getExtraParam("city");
            // Stored values are used only when the service has none of the three location extras.
            // This keeps a caller's explicit address from being mixed with older defaults.
            if (addressStr == null && country == null && city == null) {
                country = refineValues.get("country");
                city = refineValues.get("city");
            }
            if (country != null && !"US".equals(country) && HomeActivity.refineSettings != null) {
                List<CountryList> lists = HomeActivity.refineSettings.getCountryList();
                // The first country list is the fallback. A list whose application type matches
                // listingType, ignoring case, replaces it.
                CountryList cl = null;
                if (lists != null && lists.size() > 0)
                    cl = lists.get(0);

                for (CountryList c : lists) {
                    if (listingType.equalsIgnoreCase(c.getApplicationType())) {
                        cl = c;
                        break;
                    }
                }
                // The country is recorded under that list's parameter name and kept in
                // countryCode, so onSearch treats the search as international.
                selectedParams.put(cl.getName(), country);
                this.countryCode = country;
                final ImageView imageView = (ImageView) addressLayout.findViewById(AppResources.Ids.countrySelect);
                String fileName = country + ".png";
                Bitmap bitmap = loadFlagBitmap(fileName.toLowerCase());
                if (bitmap != null) {
                    imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, ProjectUtil.dpToPx(60), ProjectUtil.dpToPx(60), true));
                    imageView.setVisibility(View.VISIBLE);
                } else
                    imageView.setVisibility(View.INVISIBLE);

                Country countryObj = cl.getCountryByCode(country);
                ProvinceStateList province = countryObj != null ? countryObj.getProvinceStateList() : null;
                List<String> cities = countryObj != null ? countryObj.getCityList() : null;

                CityListAdapter adapter;
                // For countries with provinces, the province value comes from the extras or else
                // from stored values. The address text field is hidden. Without a matching
                // province the method returns with the spinner untouched.
                if (province != null) {
                    String provinceVal = apiClient.getExtraParam(province.getName());
                    if (provinceVal == null) {
                        provinceVal = refineValues.get(province.getName());
                    }
                    if (provinceVal != null)
                        selectedParams.put(province.getName(), provinceVal);
                    ProvienceState selectedProvince = province.getProvienceByCode(provinceVal);
                    addressLayout.findViewById(AppResources.Ids.addressField).setVisibility(View.GONE);
                    if (selectedProvince == null) return;
                    if (city != null)
                        selectedParams.put("city", city);
                    adapter = new CityListAdapter(this, selectedProvince.getCityList());
                    citySpinner.setTag(selectedProvince.getCityList());
                    citySpinner.setVisibility(View.VISIBLE);
                    citySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Any city other than the "Select City" prompt is stored under "city".
                            citySpinner.setSelection(position);
                            if (!"Select City".equals(citySpinner.getSelectedItem().toString()))
                                selectedParams.put("city", citySpinner.getSelectedItem().toString());
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                } else {
                    // A country with neither provinces nor cities returns here, leaving the plain
                    // address field as the layout defines it.
                    if (cities == null) {
                        return;
                    }
                    if (city != null)
                        selectedParams.put("city", city);
                    addressLayout.findViewById(AppResources.Ids.addressField).setVisibility(View.GONE);
                    adapter = new CityListAdapter(this, cities);
                    citySpinner.setTag(cities);
                    citySpinner.setVisibility(View.VISIBLE);
                }
                citySpinner.setAdapter(adapter);
                // Reselects the stored city. The position comes from CityListAdapter.indexOfItem.
                int position = adapter.indexOfItem(city);
                citySpinner.setSelection(position);
                return;
            } else {
                // With no address string, one is assembled from the separate number, street, city,
                // state and zip extras, each followed by a space, and the last space is cut. For
                // example, number "12" and street "Main St" give "12 Main St".
                if (addressStr == null || addressStr.length() <= 0) {
                    addressEdit.setVisibility(View.VISIBLE);
                    citySpinner.setVisibility(View.GONE);
                    String number = apiClient.getExtraParam("number");
                    String street = apiClient.getExtraParam("street");
                    String city1 = apiClient.getExtraParam("city");
                    String province = apiClient.getExtraParam("state");
                    String zip = apiClient.getExtraParam("zip");

                    StringBuilder addL = new StringBuilder();
                    if (number != null) {
                        addL.append(number);
                        addL.append(" ");
                    }
                    if (street != null) {
                        addL.append(street);
                        addL.append(" ");
                    }
                    if (city1 != null) {
                        addL.append(city1);
                        addL.append(" ");
                    }
                    if (province != null) {
                        addL.append(province);
                        addL.append(" ");
                    }
                    if (zip != null) {
                        addL.append(zip);
                        addL.append(" ");
                    }
                    if (addL.length() > 0) {
                        addressStr = addL.substring(0, addL.length() - 1);
                        addressEdit.setText(addressStr);
                    }
                    return;
                } else {
                    addressEdit.setText(addressStr);
                }
            }
        }

        // Reached by the fixed-label and decoded-address branches. Both need the text field
        // showing and the spinner hidden.
        addressEdit.setVisibility(View.VISIBLE);
        citySpinner.setVisibility(View.GONE);
    }


    /**
     * Adds a single-thumb slider that steps through the options in order. Each option covers 1000
     * units of slider range. For example, 5 options give a maximum of 4000, and progress 2600 maps
     * to option 2 through integer division. Moving the thumb updates the shown value, and
     * releasing it stores that option's key. A null key is stored as an empty string.
     */
    private void addSliderOption(ViewGroup screenArea, JSONObject refineObj) {
        View v = View.inflate(this, AppResources.LayoutIds.sa_seek_layout_v2, null);
        try {
            String label = refineObj.getString("@label");
            final String name = refineObj.getString("@name");

            TextView titleTV = (TextView) v.findViewById(AppResources.Ids.label);
            final TextView selValueTV = (TextView) v.findViewById(AppResources.Ids.status);
            CrystalSeekbar seekbar = (CrystalSeekbar) v.findViewById(AppResources.Ids.seekbar);
            final JSONArray options = refineObj.getJSONArray("refineOption");
            final int size = options.length();
            seekbar.setMaxValue((size - 1) * 1000);
            titleTV.setText(label);
            seekbar.setOnSeekbarChangeListener(new OnSeekbarChangeListener() {

                @Override
                public void valueChanged(Number progress) {
                    try {
                        int pos = Math.round(progress.intValue() / 1000);
                        JSONObject optionObj = options.getJSONObject(pos);
                        selValueTV.setText(optionObj.isNull("value") ? "" : optionObj.getString("value"));
                    } catch (JSONException e) {
                        Log.i(TAG, e.getMessage(), e);
                    }

                }
            });
            seekbar.setOnSeekbarFinalValueListener(new OnSeekbarFinalValueListener() {

                @Override
                public void finalValue(Number progress) {
                    Log.i(TAG, String.valueOf(progress));
                    int pos = Math.round(progress.intValue() / 1000);
                    try {
                        final JSONObject optionObj = options.getJSONObject(pos);
                        String key = optionObj.isNull("key") ? "" : optionObj.getString("key");

                        selectedParams.put(name, key);
                    } catch (JSONException e) {
                        Log.i(TAG, e.getMessage(), e);
                    }
                }
            });
            // The first option that counts as selected places the thumb and is stored, and the
            // loop stops there. Selection follows the same rules as a single-select drop-down:
            // @selected when nothing is stored, otherwise an exact key match.
            String currentValue = refineValues.get(name);
            for (int i = 0; i < size; i++) {

                JSONObject optionObj = options.getJSONObject(i);
                String key = optionObj.getString("key");
                boolean val;
                if (refineValues.isEmpty()) {
                    val = optionObj.isNull("@selected") ? false : optionObj.getBoolean("@selected");
                } else if (currentValue != null) {
                    val = key.equalsIgnoreCase(currentValue);
                } else {
                    val = optionObj.isNull("@selected") ? false : optionObj.getBoolean("@selected");
                }
                if (val) {
                    selectedParams.put(name, key);
                }
                if (val) {
                    seekbar.setMinStartValue(i * 1000).apply();
                    selectedParams.put(name, optionObj.getString("key"));
                    break;
                }
            }
            LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(0, optionSpacing, 0, optionSpacing);
            screenArea.addView(v, params);
        } catch (JSONException e) {
            Log.i(TAG, e.getMessage(), e);
        }
    }

    private void buildRefineForm(JSONObject root) {
        ViewGroup screenArea = (ViewGroup) findViewById(AppResources.Ids.screenArea);
        screenArea.setTag(root);
        screenArea.removeAllViews();
        final String SELECT_SEL = "SINGLE_SELECT_DROPDOWN";
        final String MULTI_SEL = "MULTI_SELECT_DROPDOWN";
        final String SLIDER = "SLIDER";
        final String DOUBLE_SLIDER = "DOUBLE_SLIDER";
        final String ADDRESS_FIELD = "INPUT_FIELD";
        final String LINEAR_BUTTONS = "LINEAR_BUTTONS";
        final String TOGGLE_BUTTON = "TOGGLE_BUTTON";

        try {
            JSONObject refineSettings = root.getJSONObject("refineSettings");
            JSONArray options = refineSettings.getJSONArray("refineOptions");
            int size = options.length();
            for (int i = 0; i < size; i++) {
                // When there are more than two options, a bold "search filters" heading goes
                // before the third one, separating the first two rows from the rest.
                if (size > 2 & i == 2) {
                    LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, optionSpacing, 0, optionSpacing);
                    TextView mTextView = new TextView(this);
                    int title = AppResources.Strings.search_filters_str;
                    mTextView.setTypeface(Typeface.DEFAULT_BOLD);
                    mTextView.setText(title);
                    screenArea.addView(mTextView, params);
                }
                JSONObject refineOption = options.getJSONObject(i);
                String type = refineOption.getString("@displayType");

                if (LINEAR_BUTTONS.equalsIgnoreCase(type)) {
                    // LinearButtons
                    addButtonGroupOption(screenArea, refineOption);
                } else if (ADDRESS_FIELD.equalsIgnoreCase(type)) {
                    // AddressField
                    addAddressInputOption(screenArea, refineOption);
                } else if (type.equalsIgnoreCase(DOUBLE_SLIDER)) {
                    addRangeSliderOption(screenArea, refineOption);
                } else if (type.equalsIgnoreCase(SLIDER)) {
                    addSliderOption(screenArea, refineOption);
                } else if (type.equalsIgnoreCase(MULTI_SEL)) {
                    addDropDownOption(screenArea, refineOption, true);
                } else if (type.equalsIgnoreCase(SELECT_SEL)) {
                    addDropDownOption(screenArea, refineOption, false);
                } else if (type.equalsIgnoreCase(TOGGLE_BUTTON)) {
                    addToggleOption(screenArea, refineOption);
                }
                Log.i(TAG, refineOption.toString());
            }

        } catch (JSONException e1) {
            Log.i(TAG, e1.getMessage(), e1);
        }

    }

    /**
     * Returns false for the current-location and map placeholder labels, so those are never sent
     * as an address. "Saved Search" is not in this list. onSearch checks for it separately.
     */
    private boolean isSearchableAddress(String address) {
        return !currentLocationLabel.equalsIgnoreCase(address) && !"Map Draw".equalsIgnoreCase(address) && !"Map Point".equalsIgnoreCase(address) && !"Map Search".equalsIgnoreCase(address);
    }

    /**
     * Reads "flags/<fileName>" from the app assets. Callers pass lowercase names such as "ca.png"
     * for code "CA". A missing asset is logged and gives null, which callers turn into a hidden
     * flag.
     */
    private Bitmap loadFlagBitmap(String fileName) {
        AssetManager mgr = getAssets();
        try {
            InputStream stream = mgr.open("flags/" + fileName);
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private void addRangeSliderOption(ViewGroup screenArea, JSONObject refineObj) {
        View v = View.inflate(this, AppResources.LayoutIds.double_slider, null);
        try {
            String label = refineObj.getString("@label");
            final String imagePriceRangeParam = refineObj.getString("@name");
            final String imageCountRangeParam = refineObj.getString("@name2");

            TextView titleTV = (TextView) v.findViewById(AppResources.Ids.title);
            final TextView priceMinTV = (TextView) v.findViewById(AppResources.Ids.priceMin);
            final TextView priceMaxTV = (TextView) v.findViewById(AppResources.Ids.priceMax);
            CrystalRangeSeekbar seekbar = (CrystalRangeSeekbar) v.findViewById(AppResources.Ids.rangeSeekbar);
            final JSONArray options = refineObj.getJSONArray("refineOption");
            final int size = options.length();
            float minVal = 0, maxVal = (size - 1) * 1000;
            seekbar.setMaxValue(maxVal);
            titleTV.setText(label);
            seekbar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {

                @Override
                public void valueChanged(Number minValue, Number maxValue) {
                    // Example with 6 options (range 0 to 5000): thumbs at 1200 and 4999 give
                    // indexes 1 and 4, whose values are shown as the bounds.
                    int min = Math.round(minValue.intValue() / 1000);
                    int max = Math.round(maxValue.intValue() / 1000);
                    try {
                        JSONObject optionObj = options.getJSONObject(min);
                        JSONObject optionObjMax = options.getJSONObject(max);
                        priceMinTV.setText(optionObj.isNull("value") ? "" : optionObj.getString("value"));
                        priceMaxTV.setText(optionObjMax.isNull("value") ? "" : optionObjMax.getString("value"));
                    } catch (JSONException e) {
                        Log.i(TAG, e.getMessage(), e);
                    }

                }
            });
            seekbar.setOnRangeSeekbarFinalValueListener(new OnRangeSeekbarFinalValueListener() {

                @Override
                public void finalValue(Number minValue, Number maxValue) {
                    Log.i(TAG, minValue + " : " + maxValue);
                    int min = Math.round(minValue.intValue() / 1000);
                    int max = Math.round(maxValue.intValue() / 1000);
                    try {
                        JSONObject optionObj = options.getJSONObject(min);
                        JSONObject optionObjMax = options.getJSONObject(max);
                        String minKey = optionObj.isNull("key") ? "" : optionObj.getString("key");
                        String maxKey = optionObjMax.isNull("key") ? "" : optionObjMax.getString("key");

                        selectedParams.put(imagePriceRangeParam, minKey);
                        selectedParams.put(imageCountRangeParam, maxKey);
                    } catch (JSONException e) {
                        Log.i(TAG, e.getMessage(), e);
                    }
                }
            });
            // If refineValues is not empty but has no entry for these names, both are null, no key
            // matches, and the thumbs stay at the ends with nothing stored.
            String min = refineValues.get(imagePriceRangeParam);
            String max = refineValues.get(imageCountRangeParam);
            seekbar.setMinStartValue(minVal);
            seekbar.setMaxStartValue(maxVal);
            for (int i = 0; i < size; i++) {
                JSONObject optionObj = options.getJSONObject(i);
                boolean firstPos = optionObj.isNull("@selected") ? false : optionObj.getBoolean("@selected");
                boolean secondPos = optionObj.isNull("@selected2") ? false : optionObj.getBoolean("@selected2");
                String key = optionObj.getString("key");
                if (!refineValues.isEmpty()) {
                    // Because of the else-if, a key equal to both stored bounds only moves the
                    // lower thumb.
                    if (key.equalsIgnoreCase(min)) {
                        selectedParams.put(imagePriceRangeParam, key);
                        seekbar.setMinStartValue(i * 1000);
                    } else if (key.equalsIgnoreCase(max)) {
                        selectedParams.put(imageCountRangeParam, key);
                        seekbar.setMaxStartValue(i * 1000);
                    }
                } else {
                    if (firstPos) {
                        selectedParams.put(imagePriceRangeParam, key);
                        seekbar.setMinStartValue(i * 1000);
                    } else if (secondPos) {
                        selectedParams.put(imageCountRangeParam, key);
                        seekbar.setMaxStartValue(i * 1000);
                    }
                }

            }
            // apply() is called after both thumbs are placed, which applies those positions together.
            seekbar.apply();
            LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(0, optionSpacing, 0, optionSpacing);
            screenArea.addView(v, params);
        } catch (JSONException e) {
            Log.i(TAG, e.getMessage(), e);
        }

    }

    /**
     * Adds a title and a horizontal row of tappable labels, one per option. The row is tagged with
     * the option JSON and each label with its own option JSON, which is what onOptionClick reads.
     * DATA_TYPE groups choose the listing type instead of a parameter.
     */
    private void addButtonGroupOption(ViewGroup screenArea, JSONObject refineOption) {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        try {
            String title = refineOption.getString("@label");
            String name = refineOption.getString("@name");

            TextView titleTV = new TextView(this);
            titleTV.setText(title);
            titleTV.setTextSize(15);
            screenArea.addView(titleTV);

            JSONArray options = refineOption.getJSONArray("refineOption");

            ll.setTag(refineOption);
            int size = options.length();
            int padding = ProjectUtil.dpToPx(5);

            boolean val;
            String currentValue = refineValues.get(name);
            String dataType = refineOption.isNull("@type") ? "" : refineOption.getString("@type");
            for (int i = 0; i < size; i++) {
                JSONObject optionObj = options.getJSONObject(i);
                Log.i(TAG, optionObj.toString());

                TextView b = new TextView(this);

                b.setMinHeight(0);
                b.setMinWidth(0);
                b.setGravity(Gravity.CENTER_HORIZONTAL);
                b.setPadding(padding, padding, padding, padding);
                b.setText(optionObj.getString("value"));
                b.setTag(optionObj);
                b.setTextColor(Color.WHITE);
                b.setTextSize(15);
                val = optionObj.isNull("@selected") ? false : optionObj.getBoolean("@selected");
                String key = optionObj.getString("key");
                // DATA_TYPE groups always follow @selected, so the type buttons show the server's
                // choice. Other groups use the stored value when there is one, matched ignoring
                // case.
                val = refineValues.isEmpty() || "DATA_TYPE".equalsIgnoreCase(dataType) || currentValue == null ? val : currentValue != null && currentValue.equalsIgnoreCase(key);
                if ("DATA_TYPE".equalsIgnoreCase(dataType)) {
                    if (val) {
                        // A selected DATA_TYPE option overwrites listingType while the form is
                        // built.
                        listingType = key;
                    }
                }
                if (val && !"DATA_TYPE".equalsIgnoreCase(dataType)) {
                    selectedParams.put(name, key);
                }
                highlightOption(b, val);
                b.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onOptionClick(v);

                    }
                });
                LinearLayout.LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
                // Weight uses integer division. For example, 3 buttons get weight 3 each and 4
                // buttons get weight 2, so the buttons in a row split its width equally.
                params.weight = 10 / size;
                params.gravity = Gravity.CENTER;
                params.setMargins(2, 0, 2, 0);
                ll.addView(b, params);

            }
            LinearLayout.LayoutParams scrollParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            scrollParam.setMargins(0, optionSpacing, 0, optionSpacing);
            screenArea.addView(ll, scrollParam);

        } catch (JSONException e1) {
            Log.i(TAG, e1.getMessage(), e1);
        }

    }

    private void addAddressInputOption(ViewGroup screenArea, JSONObject refineObj) {
        final View v = View.inflate(this, AppResources.LayoutIds.sa_int_search_bar_v2, null);
        try {
            ImageButton flag = (ImageButton) v.findViewById(AppResources.Ids.countrySelect);
            addressField = (AutoCompleteTextView) v.findViewById(AppResources.Ids.addressField);
            /*
             ** Overriding Enter button of keyboard to avoid skips
             ** over new line
             */
            addressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                    // Enter or the search action only hides the keyboard and consumes the event,
                    // so the single-line field doesn't move focus or run a search.
                    if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
                        // Hide keyboard
                        ProjectUtil.hideKeyboard(AdvanceFilterSearchV2.this, v);
                        return true;
                    } else {
                        return false; // pass on to other
                    }
                }
            });

            setupAddressAutoComplete(addressField);

            addressField.setTag(refineObj);

            v.findViewById(AppResources.Ids.search).setVisibility(View.GONE);
            Boolean intl = refineObj.isNull("@international") ? false : refineObj.getBoolean("@international");
            flag.setVisibility(intl ? View.VISIBLE : View.GONE);
            String searchTag = refineObj.isNull("@label") ? "" : refineObj.getString("@label");
            addressField.setHint(searchTag);
            setupAddressField(v);

            if (savedSearchParams == null && intl)
                new SplashSearch(this, 2, "", false) {
                    @Override
                    protected void onSearchSuccess() {

                        if (countryCode != null && !"US".equalsIgnoreCase(countryCode)) {
                            if (HomeActivity.refineSettings == null) return;
                            List<CountryList> lists = HomeActivity.refineSettings.getCountryList();
                            CountryList cl = null;
                            Country country = null;
                            if (lists != null && lists.size() > 0)
                                cl = lists.get(0);

                            if (lists != null)
                            for (CountryList c : lists) {
                                if (listingType.equalsIgnoreCase(c.getApplicationType())) {
                                    cl = c;
                                    break;
                                }
                            }

                            // Picks the country list the same way as setupAddressField: the one
                            // for listingType, otherwise the first.
                            country = cl != null ? cl.getCountryByCode(countryCode) : null;

                            if (country != null) {
                                selectedParams.put(cl.getName(), countryCode);
                                ImageView imageView = (ImageView) v.findViewById(AppResources.Ids.countrySelect);
                                String fileName = countryCode + ".png";
                                Bitmap bitmap = loadFlagBitmap(fileName.toLowerCase());
                                if (bitmap != null) {
                                    imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, ProjectUtil.dpToPx(60), ProjectUtil.dpToPx(60), true));
                                    imageView.setVisibility(View.VISIBLE);
                                } else
                                    imageView.setVisibility(View.INVISIBLE);
                                v.findViewById(AppResources.Ids.addressField).setVisibility(View.GONE);
                                Spinner citySpinner = (Spinner) v.findViewById(AppResources.Ids.citySpinner);
                                // The spinner shows a single prompt item. Its touch listener and
                                // its ProvinceStateList tag make a tap open the province dialog
                                // rather than the spinner's own list.
                                ArrayAdapter<String> slAdapter = new ArrayAdapter<String>(AdvanceFilterSearchV2.this,
                                        AppResources.LayoutIds.simple_text_item,
                                        new String[]{AdvanceFilterSearchV2.this.getString(AppResources.Strings.tap_select_province_city)});

                                citySpinner
                                        .setAdapter(slAdapter);
                                citySpinner.setVisibility(View.VISIBLE);
                                citySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        // The selected row is drawn in black, which makes the
                                        // prompt readable.
                                        TextView selectedText = (TextView) parent.getChildAt(0);
                                        if (selectedText != null) {
                                            selectedText.setTextColor(Color.BLACK);
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });
                                citySpinner.setSelection(0);
                                // A country without provinces leaves provinceKey null, so onSearch
                                // then checks only the city.
                                provinceKey = country.getProvinceStateList() != null ? country.getProvinceStateList().getName() : null;
                                citySpinner.setOnTouchListener(new TagTouchListener());
                                citySpinner.setTag(country.getProvinceStateList());
                            }
                            return;
                        }
                    }

                    @Override
                    protected void runSearch() {
                        // A null or US code returns here and leaves the form on the domestic
                        // address path.
                        currentLocation = locationProvider.requestLastLocation();
                        countryCode = ProjectUtil.getCountryCode2(AdvanceFilterSearchV2.this, currentLocation);
                        if (countryCode == null || "US".equalsIgnoreCase(countryCode))
                            return;

                        if (HomeActivity.refineSettings == null) {
                            HomeActivity.refineSettings = apiClient.getInternationalLocations(ProjectUtil.getSignatureAppId(AdvanceFilterSearchV2.this)).getRefineSettings();
                        }

                    }
                }.startSearch();
            addressField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    Log.d("AdvanceFilterSearchV2", "afterTextChanged: text has changed!");
                    // Non-empty text shows the clear button in place of the GPS button. Empty text
                    // swaps them back.
                    if (s.length() > 0) {
                        Log.d("AdvanceFilterSearchV2", "afterTextChanged: text length is: " + s.length());
                        v.findViewById(AppResources.Ids.ClearAddr).setVisibility(View.VISIBLE);
                        v.findViewById(AppResources.Ids.GPSLocator).setVisibility(View.GONE);
                    } else {
                        v.findViewById(AppResources.Ids.ClearAddr).setVisibility(View.GONE);
                        v.findViewById(AppResources.Ids.GPSLocator).setVisibility(View.VISIBLE);
                    }

                }
            });


            LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(0, optionSpacing, 0, optionSpacing);
            screenArea.addView(v, params);
        } catch (JSONException e) {
            Log.i(TAG, e.getMessage(), e);
        }

    }

    /**
     * Reads the saved address history from the "userdata" encrypted preference. A missing value or
     * one of at most one character gives an empty list. Otherwise the split result is used as-is
     * when it is already a List, or copied into one.
     */
    protected List<String> loadSavedAddresses() {
        List<String> addresses = null;
        String savedSearches = ProjectUtil.getEncryptedPref(this, "userdata");

        if (savedSearches == null || savedSearches.length() <= 1)
            addresses = new ArrayList<String>();
        else {

            Collection<String> addressList = ProjectUtil.splitHashList(savedSearches);
            addresses = addressList instanceof List ? (List<String>) addressList : new ArrayList<String>(addressList);
        }

        return addresses;
    }


    /**
     * Adapter for the address suggestions. Each row's separator view is colored black, and each
     * getView call also calls clearFields on the shared SearchService when an instance exists.
     */
    class SeparatorArrayAdapter<T> extends ArrayAdapter<T> {
        public SeparatorArrayAdapter(AdvanceFilterSearchV2 context, int resource, int textViewResourceId, List<T> objects) {
            super(context, resource, textViewResourceId, objects);

        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View v = super.getView(pos, convertView, parent);
            if (SearchService.getInstanceOrNull() != null)
                SearchService.getInstanceOrNull().clearFields();
            View lineSeperator = v != null ? v.findViewById(AppResources.Ids.lineSeperator) : null;
            if (lineSeperator != null) {
                lineSeperator.setBackgroundColor(Color.BLACK);
            }
            return v;
        }
    }


    @Override
    public void onLocationChanged(Location loc) {
        currentLocation = loc;

    }

    /**
     * Gives the address field the saved-address suggestions. Threshold 0 and the touch listener
     * open the list on touch, before any typing, when there is at least one address. The listener
     * returns false so normal focus and cursor handling still happen. onResume calls this again to
     * reload the list. A null field (no address option built yet) returns at once.
     */
    protected void setupAddressAutoComplete(AutoCompleteTextView addressField) {
        if (addressField == null) return;
        savedAddresses = loadSavedAddresses();

        ArrayAdapter autoAdapter = new SeparatorArrayAdapter<>(AdvanceFilterSearchV2.this, AppResources.LayoutIds.custom_single_item, AppResources.Ids.autoCompleteItem, savedAddresses);
        if (addressField != null) {
            addressField.setAdapter(autoAdapter);
            addressField.setThreshold(0); // will start working from first character
            addressField.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (savedAddresses.size() > 0)
                        addressField.showDropDown();
                    return false;
                }
            });
        }
    }

    /**
     * Shows a list of provinces for psl and stores the picked province code under psl's name, then
     * opens the city dialog for that province. A null psl clears the city spinner's adapter
     * instead. Cancel re-enables the spinner and resets it to a single "select province" prompt.
     */
    protected void showProvinceDialog(final ProvinceStateList psl) {
        if (psl == null) {
            Spinner citySpinner = (Spinner) findViewById(AppResources.Ids.citySpinner);
            citySpinner.setAdapter(null);
            return;
        }
        // dialog title follows the label of the province/state list
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
        builder.setTitle(getString(AppResources.Strings.select_str) + " " + psl.getLabel());
        final Spinner citySpinner = (Spinner) findViewById(AppResources.Ids.citySpinner);

        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton(AppResources.Strings.cancel_str, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                citySpinner.setEnabled(true);
                List<String> list = new ArrayList<String>();
                list.add(getString(AppResources.Strings.select_province));
                citySpinner.setAdapter(new CityListAdapter(AdvanceFilterSearchV2.this, list));
            }
        });

        final List<ProvienceState> provinces = psl.getProvienceList();

        builder.setAdapter(new ArrayAdapter<ProvienceState>(this, android.R.layout.select_dialog_item, android.R.id.text1, provinces) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView mTextView = (TextView) v.findViewById(android.R.id.text1);
                // Rows show each province's name and ignore the adapter's default text.
                mTextView.setText(provinces.get(position).getName());

                return v;
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String key = provinces.get((int) which).getCode();
                selectedParams.put(psl.getName(), key);
                dialog.dismiss();
                // Select the respective city
                showCityDialog(provinces.get((int) which).getCityList());
            }
        });

        builder.create().show();
    }

    /**
     * Chooses the country list for listingType, falling back to the first, and returns without
     * doing anything when settings or countries are missing. It also assigns the resources field
     * that showCountryList's rows need. The city spinner's touch and selection listeners are
     * installed before the list opens.
     */
    protected void showCountryPicker(final RefineSettings refineSettings) {

        resources = this.getResources();
        CountryList cl = null;
        if (refineSettings != null) {
            List<CountryList> lists = refineSettings.getCountryList();
            List<Country> countryLists = null;
            if (lists != null && lists.size() > 0)
                cl = lists.get(0);

            if (lists != null)
            for (CountryList c : lists) {
                if (listingType.equalsIgnoreCase(c.getApplicationType())) {
                    cl = c;
                    break;
                }
            }
            countryLists = cl != null ? cl.getCountryList() : null;

            if (countryLists == null)
                return;
        } else return;
        findViewById(AppResources.Ids.citySpinner).setOnTouchListener(new TagTouchListener());
        ((Spinner) findViewById(AppResources.Ids.citySpinner)).setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Once a spinner row exists, the search button replaces the voice button.
                TextView selectedText = (TextView) parent.getChildAt(0);
                if (selectedText != null) {
                    findViewById(AppResources.Ids.search).setVisibility(View.VISIBLE);
                    findViewById(AppResources.Ids.voiceReco).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        showCountryList(refineSettings, getString(AppResources.Strings.select_str) + " " + cl.getLabel(), cl);
    }

    /**
     * Shows the countries with flags. Picking a US country, or one with no code, restores the
     * plain address field and voice input. Picking another country drops any stored "address",
     * records the country and its province key, opens the province dialog, and tags the city
     * spinner with the province list so that tapping it reopens that dialog.
     */
    public void showCountryList(final RefineSettings refineSettings, String tittle, final CountryList countryList) {
        final List<Country> countries = countryList.getCountryList();
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
        builder.setTitle(tittle);
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton(AppResources.Strings.cancel_str, null);
        ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(this, android.R.layout.select_dialog_item, android.R.id.text1, countries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView mTextView = (TextView) v.findViewById(android.R.id.text1);
                mTextView.setText(countries.get(position).getName());

                String fileName = countries.get(position).getCode() + ".png";
                Bitmap bitmap = loadFlagBitmap(fileName.toLowerCase());
                if (bitmap != null) {
                    Drawable mFlag = new BitmapDrawable(getResources(), bitmap);
                    mFlag.setBounds(0, 0, ProjectUtil.dpToPx(60), ProjectUtil.dpToPx(60));
                    mTextView.setCompoundDrawables(mFlag, null, null, null);
                } else
                    mTextView.setCompoundDrawables(null, null, null, null);

                // Converts 25dp to pixels with rounding. For example, density 2.0 gives 50.5,
                // which truncates to 50 pixels.
                mTextView.setCompoundDrawablePadding((int) (25 * resources.getDisplayMetrics().density + 0.5f));

                return v;
            }
        };
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {
                countryCode = countries.get(which).getCode();
                selectedParams.put(countryList.getName(), countryCode);
                ImageView imageView = (ImageView) findViewById(AppResources.Ids.countrySelect);
                String fileName = countries.get(which).getCode() + ".png";
                Bitmap bitmap = loadFlagBitmap(fileName.toLowerCase());
                if (bitmap != null) {
                    imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, ProjectUtil.dpToPx(60), ProjectUtil.dpToPx(60), true));
                    imageView.setVisibility(View.VISIBLE);
                } else
                    imageView.setVisibility(View.INVISIBLE);

                dialog.dismiss();
                if (countryCode == null || "US".equals(countryCode)) {
                    addressField.setText("");
                    findViewById(AppResources.Ids.search).setVisibility(View.GONE);
                    findViewById(AppResources.Ids.voiceReco).setVisibility(View.VISIBLE);
                    addressField.setVisibility(View.VISIBLE);
                    findViewById(AppResources.Ids.citySpinner).setVisibility(View.GONE);
                    return;
                }
                selectedParams.remove("address");
                ProvinceStateList province = countries.get(which).getProvinceStateList();

                provinceKey = province != null ? province.getName() : null;

                showProvinceDialog(province);

                addressField.setVisibility(View.GONE);
                View citySpinner = findViewById(AppResources.Ids.citySpinner);
                citySpinner.setVisibility(View.VISIBLE);
                // A country with no province list leaves the tag null, and TagTouchListener only
                // consumes taps on a null tag.
                citySpinner.setTag(countries.get(which).getProvinceStateList());
            }
        });
        builder.create().show();
    }

    /**
     * Shows a searchable city list. A null list returns at once. The list and the city spinner
     * share one adapter, so a position picked in the filtered list selects the same city in the
     * spinner. The spinner is tagged with the full list so that tapping it reopens this dialog.
     */
    protected void showCityDialog(final List<String> cities) {
        if (cities == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);

        final View vv = View.inflate(this, AppResources.LayoutIds.city_list_dialague, null);
        ListView lv = (ListView) vv.findViewById(AppResources.Ids.list);
        vv.findViewById(AppResources.Ids.titleLayout).setBackgroundColor(Color.BLACK);
        ((TextView) vv.findViewById(AppResources.Ids.title)).setTextColor(Color.WHITE);

        ArrayList<String> cityItems = new ArrayList<String>(cities);
        CityListAdapter adapter = new CityListAdapter(this, cityItems);
        EditText searchBox = ((EditText) vv.findViewById(AppResources.Ids.searchBox));
        searchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The filter gets the typed text in upper case.
                adapter.getFilter().filter(s.toString().toUpperCase());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchBox.setSingleLine();
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        final Spinner citySpinner = (Spinner) findViewById(AppResources.Ids.citySpinner);

        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton(AppResources.Strings.cancel_str, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                citySpinner.setEnabled(true);
            }
        });
        citySpinner.setAdapter(adapter);
        citySpinner.setTag(cities);
        lv.setAdapter(adapter);


        builder.setView(vv);
        final AlertDialog dialog = builder.create();
        lv.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
                dialog.dismiss();
                citySpinner.setSelection(pos);
                // The "Select City" prompt is never stored as a city.
                if (!"Select City".equals(citySpinner.getSelectedItem().toString()))
                    selectedParams.put("city", citySpinner.getSelectedItem().toString());
            }
        });
        dialog.show();
        // Clearing these flags after show lets the search box inside the dialog take focus and
        // open the soft keyboard, and the soft input mode asks for the keyboard to be shown.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }


    //Clear Address
    public void clearAddress(View v) {
        addressField.setText("");
    }


    //Listen GPS
    public void listenGPS(View view) {
        Log.i(TAG, "ListenGPS");

        if (!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            List<PermissionHelper.PermissionRequest> requests = new ArrayList<>();
            requests.add(new PermissionHelper.PermissionRequest(getString(AppResources.Strings.location_per_title), Manifest.permission.ACCESS_COARSE_LOCATION, getString(AppResources.Strings.developer_request_gps_access), getString(AppResources.Strings.developer_assist_gps_setting)));
            permissionHelper.start(this, requests, 102, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    currentLocation = locationProvider.requestLastLocation();
                    if (currentLocation != null) {
                        countryCode = null;
                        addressField.setText(currentLocationLabel);
                        addressField.setVisibility(View.VISIBLE);
                        findViewById(AppResources.Ids.citySpinner).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onDenied() {

                }
            });
        } else {
            this.currentLocation = locationProvider.requestLastLocation();
            if (currentLocation != null) {
                countryCode = null;
                addressField.setText(currentLocationLabel);
                addressField.setVisibility(View.VISIBLE);
                findViewById(AppResources.Ids.citySpinner).setVisibility(View.GONE);
            }
        }
        Log.i(TAG, "" + countryCode);
    }

    /**
     * Starts the voice recognition screen with request code 0. onActivityResult puts its result
     * into the address field.
     */
    public void listenVoice(View v) {

        Intent recoIntent = new Intent();
        Analytics.logEvent("01-Advanced Search", "Summary", "Voice input");
        recoIntent.setClassName(this, "com.lorranix.android.util.VoiceRecognitionActivity");
        startActivityForResult(recoIntent, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so that the callbacks given to permissionHelper.start run.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // The RETPARAM extra is shown with its toString(). A null extra empties the field.
                Serializable narray = data.getSerializableExtra("RETPARAM");
                addressField.setText(narray != null ? narray.toString() : "");
            }
        }

    }

    public void onClear(View view) {
        this.refineValues = new HashMap<>();
        this.selectedParams = new HashMap<>();
        ViewGroup screenArea = (ViewGroup) findViewById(AppResources.Ids.screenArea);
        if (addressField != null)
            addressField.setText("");
        Object tag = screenArea.getTag();
        if (tag != null && tag instanceof JSONObject)
            buildRefineForm((JSONObject) tag);
    }


    /**
     * Fetches the international settings once if they aren't cached yet, then opens the country
     * picker with them.
     */
    public void onCountryClick(View view) {
        new SplashSearch(this, 1, getString(AppResources.Strings.loading_countries)) {
            @Override
            protected void onSearchSuccess() {
                showCountryPicker(HomeActivity.refineSettings);
            }

            @Override
            protected void runSearch() {
                if (HomeActivity.refineSettings == null) {
                    HomeActivity.refineSettings = apiClient.getInternationalLocations(ProjectUtil.getSignatureAppId(AdvanceFilterSearchV2.this)).getRefineSettings();

                }
            }
        }.startSearch();
    }

    /**
     * The order here matters. The location provider and apiClient must exist before
     * loadRefineSettings, and the listing type comes from the service, with "FOR_SALE" when it is
     * empty. The widgets are built only after the asynchronous response arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.LayoutIds.advanced_search_new_v2);

        getResources().updateConfiguration(getResources().getConfiguration(), getResources().getDisplayMetrics());

        currentLocationLabel = getString(AppResources.Strings.current_location);
        defaultView = ProjectUtil.getSharedInt(this, "default_view_new");
        defaultView = getIntent().getIntExtra("defaultView", defaultView);
        searchType = getIntent().getIntExtra("searchType", -1);
        searchParams = getIntent().getSerializableExtra("searchparams");
        locationProvider = new GpsManager(((AppApplication) getApplication()).locationClient);
        apiClient = SearchService.getInstanceOrNull();
        permissionHelper = new PermissionHelper();
        // The page size comes from a string resource. Text that doesn't parse as a number gives
        // 10.
        String resultsPerPageStr = getString(AppResources.Strings.results_per_page);
        try {
            resultsPerPage = Integer.parseInt(resultsPerPageStr);
        } catch (NumberFormatException ex) {
            resultsPerPage = 10;
        }
        savedSearchParams = getIntent().getSerializableExtra("searchparams");
        String json = ProjectUtil.getEncryptedPref(this, "adv_search_defaults");
        // The saved per-type defaults replace the empty map only when the stored JSON parses.
        if (json != null) {
            Map<String, Map<String, String>> result = ProjectUtil.parseJsonMap(json);
            if (result != null)
                this.savedDefaults = result;
        }
        listingType = apiClient.getApplicationType();
        if (this.listingType == null || this.listingType.length() < 1) {
            listingType = "FOR_SALE";
        }
        loadRefineSettings(listingType);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        locationProvider = null;
        finish();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.log("LOW MEMORY CALLED");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Location updates stop and the listener is detached while paused. onResume attaches it
        // again before restarting updates.
        locationProvider.stopLocationUpdates();
        locationProvider.setListener((LocationListener) null);
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        locationProvider.setListener(this);
        locationProvider.startLocationUpdates();
        setupAddressAutoComplete(addressField);
    }

    /**
     * Turns the current choices into a search. Once the address parameter has been settled, every
     * entry of selectedParams becomes a URL-encoded extra parameter on the service. The choices
     * are saved as defaults for this listing type when the screen wasn't opened with parameters.
     * The search type is then chosen: 7 for a saved search, 10 for current location, 14, 13 and 8
     * for the map modes, 2 for a domestic address, and 3 for an international city search.
     */
    public void onSearch(View v) {
        JSONObject jObj;
        // The progress view is visible while refine settings load, so taps in that time are
        // ignored.
        if (findViewById(AppResources.Ids.progress).getVisibility() == View.VISIBLE) return; //ignore duplicate search request;
        apiClient.clearExtraParams();
        Log.i(TAG, "" + countryCode);

        String searchParam = ProjectUtil.getTrimmedText(addressField);
        // An empty field is treated as the current-location placeholder.
        if (searchParam.length() < 1)
            searchParam = currentLocationLabel;
        if (addressField != null && !"Saved Search".equalsIgnoreCase(searchParam)) {
            Object tag = addressField.getTag();
            if (tag instanceof JSONObject) {
                JSONObject refineObj = (JSONObject) tag;

                try {
                    selectedParams.remove("latitude");
                    selectedParams.remove("longitude");

                    String paramName = refineObj.getString("@name");

                    // On the domestic path a real address is stored under the field's @name, with
                    // any province, city or country removed. A placeholder label removes the
                    // address parameter as well, so only the filters remain.
                    if (countryCode == null || "US".equalsIgnoreCase(countryCode)) {
                        if (isSearchableAddress(searchParam) && searchParam != null && searchParam.length() > 0) {
                            selectedParams.put(paramName, searchParam);
                            selectedParams.remove("province");
                            selectedParams.remove("city");
                            selectedParams.remove("country");

                        } else {
                            selectedParams.remove("province");
                            selectedParams.remove("city");
                            selectedParams.remove("country");
                            selectedParams.remove(paramName);
                        }
                    }
                } catch (JSONException e) {
                    Log.i(TAG, e.getMessage(), e);
                }
            }
        }

        // refineValues becomes a copy, so the defaults saved below are not changed by later edits
        // to selectedParams.
        refineValues = new HashMap<>(selectedParams);
        for (Entry<String, String> ent : refineValues.entrySet()) {

            apiClient.addExtraParam(ent.getKey(),
                    URLEncoder.encode(ent.getValue()));
            Analytics.logEvent("01-Advanced Search", ent.getKey(), ent.getValue());
        }
        apiClient.setApplicationType(listingType);
        if (this.searchParams == null) {
            this.savedDefaults.put(listingType, this.refineValues);
            jObj = new JSONObject(this.savedDefaults);
            ProjectUtil.putSharedString(this, "adv_search_defaults", jObj.toString());
            Log.i(TAG, jObj.toString());
        }
        int searchType;
        if (7 == this.searchType && "Saved Search".equalsIgnoreCase(searchParam)) {
            Analytics.logEvent("01-Advanced Search", "Summary", "Refine Saved Search");
            searchType = this.searchType;
        } else if (currentLocationLabel.equalsIgnoreCase(searchParam) && addressField.getVisibility() == View.VISIBLE) {
            if (!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                List<PermissionHelper.PermissionRequest> requests = new ArrayList<>();
                requests.add(new PermissionHelper.PermissionRequest(getString(AppResources.Strings.location_per_title), Manifest.permission.ACCESS_COARSE_LOCATION, getString(AppResources.Strings.developer_request_gps_access), getString(AppResources.Strings.developer_assist_gps_setting)));
                // Without permission the search can't start yet. onGranted opens it directly as
                // type 10, and this call returns.
                permissionHelper.start(this, requests, 102, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        currentLocation = locationProvider.requestLastLocation();
                        if (currentLocation != null) {
                            Analytics.logEvent("01-Advanced Search", "Summary", "Current Location Search/Refine");
                            ProjectUtil.openAddressSearch(AdvanceFilterSearchV2.this, 10, defaultView, resultsPerPage);
                        }
                    }

                    @Override
                    public void onDenied() {
                    }
                });
                return;
            } else {
                currentLocation = locationProvider.requestLastLocation();
                // With no location fix the search is dropped without a message.
                if (currentLocation == null) return;

                Analytics.logEvent("01-Advanced Search", "Summary", "Current Location Search/Refine");
                searchType = 10;
            }
        } else if ("Map Draw".equalsIgnoreCase(searchParam) && addressField.getVisibility() == View.VISIBLE) {
            Analytics.logEvent("01-Advanced Search", "Summary", "Draw Refine");
            searchType = 14;
        } else if ("Map Point".equalsIgnoreCase(searchParam) && addressField.getVisibility() == View.VISIBLE) {
            Analytics.logEvent("01-Advanced Search", "Summary", "Point Refine");
            searchType = 13;
        } else if ("Map Search".equalsIgnoreCase(searchParam) && addressField.getVisibility() == View.VISIBLE) {
            Analytics.logEvent("01-Advanced Search", "Summary", "Map Search Refine");
            searchType = 8;
        } else if (countryCode == null || "US".equalsIgnoreCase(countryCode)) {
            Analytics.logEvent("01-Search By Country", "Where Used", "Advance Search");
            Analytics.logEvent("01-Search By Country", "Selected Country ", "US");
            Analytics.logEvent("01-Advanced Search", "Search Performed", "Single Line Entry");
            Analytics.logEvent("01-Single line entry", "Where Used", "Advance Search");
            searchType = 2;
        } else {
            // An international search needs the province (when the country has a province list)
            // and a city. A missing one shows an alert and stops.
            if (provinceKey != null) {
                String provinceValue = refineValues.get(provinceKey);
                if (provinceValue == null || provinceValue.length() < 1) {
                    ProjectUtil.showErrorAlertFinish(getString(AppResources.Strings.select_prov_city), this, false);
                    return;
                }
            }

            String cityValue = refineValues.get("city");
            if (cityValue == null || cityValue.length() < 1) {
                ProjectUtil.showErrorAlertFinish(getString(AppResources.Strings.select_city), this, false);
                return;
            }

            Analytics.logEvent("01-Search By Country", "Where Used", "Advance Search");
            Analytics.logEvent("01-Search By Country", "Selected Country ", countryCode);
            for (Entry<String, String> ent : refineValues.entrySet()) {
                apiClient.addExtraParam(ent.getKey(), URLEncoder.encode(ent.getValue()));
            }

            Analytics.logEvent("01-Advanced Search", "Summary", "International Search");
            searchType = 3;

        }

        ProjectUtil.openAddressSearch(this, searchType, defaultView, resultsPerPage);

    }

    @Override
    public void onStart() {
        super.onStart();
        new FlurryAgent.Builder().withContinueSessionMillis(1800000L).build(this, getString(AppResources.Strings.flurry_key));
        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Opens the picker that matches the tag of the view being touched: the province dialog for a
     * ProvinceStateList, the city dialog for a List, and showCountryPicker for no tag. Only
     * ACTION_DOWN is handled, so each touch opens one dialog. Tags of any other type are logged
     * and the touch passes through.
     */
    public class TagTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN)
                return false;
            Object tag = view.getTag();
            if (tag instanceof ProvinceStateList) {
                showProvinceDialog((ProvinceStateList) tag);
                return true;
            } else if (tag instanceof List<?>) {
                showCityDialog((List<String>) tag);
                return true;
            } else if (tag == null) {
                // showCountryPicker returns at once for a null argument, so a view without a tag
                // only consumes the touch.
                showCountryPicker(null);
                return true;
            } else
                Log.i(TAG, "Un expected Data " + tag);
            return false;
        }

    }


}
