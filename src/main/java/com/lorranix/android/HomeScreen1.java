/*
 * Shows the app's home screen, built from the menu in the last server response. It pages the menu
 * icons through a grid adapter and loads the icons on a background thread. It also wires up a
 * search bar. When the app is configured as international, the bar can switch from free-text
 * address entry to country, province and city pickers. The search bar, the pickers and onSearch
 * share the inherited fields selectedCountry, selectedProvince, searchParams, refineSettings and
 * lastLocation. The pickers write the chosen codes into searchParams, and onSearch checks them and
 * forwards them to dataManager. loadMainMenu must run first, since it sets the content view that
 * every findViewById here relies on.
 */
package com.lorranix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.config.AppResources.LayoutIds;
import com.lorranix.android.config.AppResources.Strings;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.CityListAdapter;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.widget.pagescroll.CircleFlowIndicator;
import com.lorranix.android.widget.pagescroll.ViewFlow;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.CountryList;
import com.lorranix.android.xml.IconImage;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.ProvienceState;
import com.lorranix.android.xml.ProvinceStateList;
import com.lorranix.android.xml.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class HomeScreen1 extends HomeActivity {

    public static final int displayFlags = ProjectUtil.getThumbnailSize();
    /**
     * Written only under the object lock by queueImage and startImageLoader, so at most one loader
     * thread is started per check of isAlive.
     */
    private Thread imageLoaderThread = null;
    /**
     * The UI thread offers images here and the loader thread polls them, so the queue must be safe
     * for use by two threads at once.
     */
    private Queue<Image> pendingImages = new ConcurrentLinkedQueue<Image>();

    /**
     * MenuGridAdapter uses this number to offset each page. getView fills every cell that
     * gridLayoutRes holds, so the layout's cell count must equal this value or pages would overlap
     * or skip items.
     */
    int itemsPerPage = 9;
    int gridLayoutRes = AppResources.LayoutIds.menu_items3x3;
    int homeLayoutRes = AppResources.LayoutIds.home_layout_1;

    /**
     * Wires the mic, search and GPS buttons and brands them. In an international app it also
     * starts country auto-detection from the last known location.
     */
    private void setupSearchBar(ViewGroup searchBarParent) {

        final View voiceReco = searchBarParent.findViewById(Ids.voiceReco);
        final View newSearch = searchBarParent.findViewById(Ids.search);
        final EditText addressField = (EditText) searchBarParent.findViewById(Ids.addressField);
        final View gpsButton = searchBarParent.findViewById(Ids.GPSLocator);
        View countryChooserButton = searchBarParent.findViewById(Ids.countrySelect);
        gpsButton.setBackgroundDrawable(ProjectUtil.createHighlightBackground(brandingSettings));
        voiceReco.setBackgroundDrawable(ProjectUtil.createHighlightBackground(brandingSettings));
        newSearch.setBackgroundDrawable(ProjectUtil.createHighlightBackground(brandingSettings));
        // parseBoolean gives true only for "true" in any letter case, so a missing or null value
        // means a US-only app with the country button hidden.
        final boolean international = Boolean.parseBoolean(ProjectUtil.appConfig.getValue("INTERNATIONAL_APP"));
        final boolean speechAvailable = ProjectUtil.isSpeechAvailable(this);
        countryChooserButton.setVisibility(international ? View.VISIBLE : View.GONE);

        if (international) {
            // auto detect only for international app
            SplashSearch ss = new SplashSearch(this, 2, "", false) {
                @Override
                protected void runSearch() {
                    selectedCountry = ProjectUtil.getCountryCode2(HomeScreen1.this, lastLocation);
                    if (selectedCountry != null && !"US".equalsIgnoreCase(selectedCountry)) {
                        refineSettings = dataManager.getRefineSettings(null).getRefineSettings();
                    }
                }

                @Override
                protected void onSearchSuccess() {
                    // A null or US country leaves the default address-field layout as it is. This
                    // guard also ensures refineSettings was fetched above before it is used.
                    if (selectedCountry == null || "US".equalsIgnoreCase(selectedCountry)) {
                        return;
                    }

                    List<CountryList> countryLists = refineSettings.getCountryList();
                    CountryList countryList = null;
                    Country selectedCountry1 = null;
                    // The first list is the fallback, and the first list typed FOR_SALE replaces
                    // it. For example, with lists [RENT, FOR_SALE] the second one is used.
                    if (countryLists != null && countryLists.size() > 0)
                        countryList = countryLists.get(0);
                    if (countryLists != null) {
                        for (CountryList c : countryLists) {
                            if ("FOR_SALE".equalsIgnoreCase(c.getApplicationType())) {
                                countryList = c;
                                break;
                            }
                        }
                    }

                    // Country fallback chain: match by detected code, then the list's default
                    // country, then the first country in the list. If all three fail, nothing
                    // changes.
                    if (selectedCountry != null && countryList != null) {
                        selectedCountry1 = countryList.getCountryByCode(selectedCountry);
                    }
                    if (selectedCountry1 == null && countryList != null) {
                        selectedCountry1 = countryList.getDefaultCountry();
                    }
                    if (selectedCountry1 == null) {
                        List<Country> ctrys = (countryList != null ? countryList.getCountryList() : null);
                        if (ctrys != null && ctrys.size() > 0) {
                            selectedCountry1 = ctrys.get(0);
                        }
                    }
                    // Only a non-US result switches to province and city mode. Its code is stored
                    // in searchParams under the country list's name.
                    if (selectedCountry1 != null && !"US".equalsIgnoreCase(selectedCountry1.getCode())) {
                        selectedCountry = selectedCountry1.getCode();
                        searchParams.put(countryList.getName(), selectedCountry);

                        ImageView countryLogo = (ImageView) findViewById(Ids.countrySelect);
                        // Flag assets are looked up by the lowercased code, e.g. "CA" becomes
                        // flags/ca.png. A missing file leaves the logo invisible but keeps its
                        // space.
                        String assetPath = selectedCountry + ".png";
                        Bitmap flag = loadFlag(assetPath.toLowerCase());
                        if (flag != null) {
                            countryLogo.setImageBitmap(flag);
                            countryLogo.setVisibility(View.VISIBLE);
                        } else {
                            countryLogo.setVisibility(View.INVISIBLE);
                        }
                        // Province and city mode hides the address field. The spinner shows a
                        // single prompt entry, and the search button replaces the mic.
                        findViewById(Ids.addressField).setVisibility(View.GONE);
                        Spinner citySpin = (Spinner) findViewById(Ids.citySpinner);
                        citySpin.setAdapter(new ArrayAdapter<String>(HomeScreen1.this, LayoutIds.simple_text_item,
                                new String[]{getString(Strings.tap_select_province_city)}));
                        citySpin.setVisibility(View.VISIBLE);
                        // Recolors the selected entry's text with the branding text colour each
                        // time a selection is made.
                        citySpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> arg0, View view, int arg2, long arg3) {
                                TextView txtProvince = (TextView) arg0.getChildAt(0);
                                if (txtProvince != null) {
                                    txtProvince.setTextColor(brandingSettings.getTextColor());
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });
                        citySpin.setSelection(0);
                        // The province list's name is the key that onSearch uses to read the
                        // chosen province code from searchParams. It is null when the country has
                        // no province list.
                        selectedProvince = selectedCountry1.getProvinceStateList() != null ? selectedCountry1.getProvinceStateList().getName() : null;
                        // Tagging the spinner with the province list makes a touch open the
                        // province dialog through TagTouchListener instead of the spinner's own
                        // dropdown.
                        citySpin.setOnTouchListener(new TagTouchListener());
                        citySpin.setTag(selectedCountry1.getProvinceStateList());
                        findViewById(Ids.search).setVisibility(View.VISIBLE);
                        findViewById(Ids.voiceReco).setVisibility(View.GONE);
                    }
                }
            };
            // Auto-detection runs only when a location is already known. Otherwise the bar stays
            // in address mode until the user picks a country.
            lastLocation = locationProvider.getLastLocation();
            if (lastLocation != null) {
                ss.startSearch();
            }
        }

        // Without speech input the mic is hidden for good and the search button is always shown.
        if (speechAvailable) {
            voiceReco.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.log("Mic button Clicked");
                    listenVoice(view);
                }
            });
        } else {
            voiceReco.setVisibility(View.GONE);
            newSearch.setVisibility(View.VISIBLE);
        }

        newSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onSearch(v);
            }
        });

        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listenGPS(v);
            }
        });

        // In address mode an empty field shows the mic (when speech exists) and non-empty text
        // shows the search button. While the field is hidden in province mode, edits change
        // nothing.
        addressField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (addressField.getVisibility() == View.VISIBLE) {
                    if (s == null || s.length() < 1) {
                        if (speechAvailable) {
                            voiceReco.setVisibility(View.VISIBLE);
                            newSearch.setVisibility(View.GONE);
                        }
                    } else {
                        voiceReco.setVisibility(View.GONE);
                        newSearch.setVisibility(View.VISIBLE);
                    }
                    addressField.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

    }

    // works through the queued menu icons on a background thread
    private synchronized void startImageLoader(final BaseAdapter adapter) {
        // Drains the queue until it is empty, then refreshes the adapter once on the UI thread. A
        // null download leaves that image's bitmap unset, so its cell keeps the placeholder.
        imageLoaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Image imgToLoad;
                while (pendingImages.size() > 0) {
                    imgToLoad = pendingImages.poll();
                    Bitmap icon = DataProvider.downloadBitmap(imgToLoad.getImageURLWithHeightAndWidth());
                    if (icon != null) {
                        imgToLoad.setImageBitMap(icon);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        imageLoaderThread.start();
    }

    /**
     * Starts a new loader thread when none exists or the last one has finished. Otherwise it only
     * enqueues, relying on the running thread to poll the image.
     */
    private synchronized void queueImage(BaseAdapter adapter, Image image) {
        if (imageLoaderThread == null || !imageLoaderThread.isAlive()) {
            pendingImages.offer(image);
            startImageLoader(adapter);
        } else {
            pendingImages.offer(image);
        }
    }

    /**
     * Reads from the app's assets under flags/. A missing asset throws IOException, which is
     * caught, and null is returned so callers can hide the flag.
     */
    private Bitmap loadFlag(String path) {
        AssetManager am = this.getAssets();
        try {
            return BitmapFactory.decodeStream(am.open("flags/" + path));
        } catch (IOException e) {
            e.printStackTrace();

        }
        return null;
    }

    /**
     * Each adapter item is one page of the grid, holding up to itemsPerPage menu items taken in
     * order from the flattened menu.
     */
    public class MenuGridAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<MenuItem> menuItems;
        /**
         * Positions whose icon has already been queued. Because of this set, redrawing or
         * scrolling back to a page does not download an icon again.
         */
        private Set<Integer> loadedIcons = null;

        /**
         * Scaled once to the small image size and shown in any cell whose icon bitmap has not
         * arrived yet.
         */
        Bitmap placeholderBitmap = null;

        public MenuGridAdapter(Context context, Menu menu) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.loadedIcons = new HashSet<Integer>();
            menuItems = flattenMenuItems(menu.getMenuItems());
            placeholderBitmap = Bitmap.createScaledBitmap(ProjectUtil.downloadingBitmap, ProjectUtil.getSmallImageSize(), ProjectUtil.getSmallImageSize(), false);
        }

        /**
         * Walks the menu depth-first. Items typed MENU_GROUP are dropped with their children, and
         * an item with a submenu is replaced by that submenu's leaf items. For example, [A, B{C,
         * D}, G(group)] becomes [A, C, D].
         */
        private List<MenuItem> flattenMenuItems(List<MenuItem> items) {
            List<MenuItem> flattened = new ArrayList<MenuItem>();
            for (MenuItem menuItem : items) {
                if ("MENU_GROUP".equalsIgnoreCase(menuItem.getMenuType())) {
                    continue;
                }
                Menu subMenu = menuItem.getMenu();
                if (subMenu == null) {
                    flattened.add(menuItem);
                } else {
                    flattened.addAll(flattenMenuItems(subMenu.getMenuItems()));
                }
            }
            return flattened;
        }

        @Override
        public int getCount() {
            // Rounds up to whole pages. For example, 20 items with 9 per page give 2 + 1 = 3
            // pages, and 0 items give 0 pages.
            int count = menuItems.size();
            return (count / itemsPerPage) + (count % itemsPerPage > 0 ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            // Pages have no backing object. The ViewFlow works only with positions and views.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled page view is safe because every cell below is either refilled or hidden.
            View paginatedView = convertView;
            if (paginatedView == null)
                paginatedView = inflater.inflate(gridLayoutRes, null);
            ViewGroup tableLayout = (ViewGroup) paginatedView.findViewById(Ids.table);
            int rows = tableLayout.getChildCount();
            for (int i = 0; i < rows; i++) {
                ViewGroup tr = (ViewGroup) tableLayout.getChildAt(i);
                ViewGroup parent_tr = (ViewGroup) tr.getChildAt(0);
                int childrens = parent_tr.getChildCount();
                for (int j = 0; j < childrens; j++) {
                    ImageView imageView = (ImageView) parent_tr.getChildAt(j).findViewById(Ids.imageView);
                    View progressBar = parent_tr.getChildAt(j).findViewById(Ids.progressBarLayout);
                    // Index into the flattened list. For example, page 1, row 2, cell 1 of a
                    // 3-cell row gives 2*3 + 1 + 9*1 = 16.
                    int itemPos = (i * childrens) + j + (itemsPerPage * position);
                    if (itemPos < menuItems.size()) {
                        MenuItem menuItem = menuItems.get(itemPos);
                        IconImage iconImage = menuItem != null ? menuItem.getIcon() : null;
                        // Each item's icon is queued once; it shows once loaded.
                        if (!loadedIcons.contains(itemPos) && iconImage != null) {
                            loadedIcons.add(itemPos);
                            // The progress bar stays up until a later getView call finds the
                            // bitmap, which happens after the loader's notifyDataSetChanged.
                            progressBar.setVisibility(View.VISIBLE);
                            queueImage(this, iconImage);
                        }
                        Bitmap icon = iconImage != null ? iconImage.getImageBitMap() : null;
                        imageView.setImageBitmap(icon != null ? icon : placeholderBitmap);
                        if (icon != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        imageView.setVisibility(View.VISIBLE);
                        // handleAction reads this tag back when the icon is tapped.
                        imageView.setTag(menuItem);
                    } else {
                        // Cells past the last item become INVISIBLE rather than GONE, so a short
                        // last page keeps the same cell widths as full pages. For example, a 1080
                        // px screen with 3 cells and 10dp = 30 px gives 360 - 30 = 330 px.
                        imageView.getLayoutParams().width = (ProjectUtil.screenWidth / childrens) - ProjectUtil.dpToPx(10);
                        imageView.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }

            }
            return paginatedView;
        }
    }

    @Override
    protected void loadMainMenu() {
        // The layout must be set before buildHomeScreen, which looks up its views by id.
        setContentView(homeLayoutRes);
        buildHomeScreen();
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Only stores the fix. Auto-detection reads lastLocation once, during setupSearchBar.
        lastLocation = loc;
    }

    /**
     * A null list clears the spinner and shows no dialog. The dialog cannot be dismissed by back;
     * Cancel resets the spinner to a single select-province prompt.
     */
    protected void showProvinceDialog(final ProvinceStateList list) {
        if (list == null) {
            ((Spinner) findViewById(Ids.citySpinner)).setAdapter(null);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
        builder.setTitle(getString(AppResources.Strings.select_str) + " " + list.getLabel());
        final Spinner citySpinner = (Spinner) findViewById(Ids.citySpinner);
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton(Strings.cancel_str, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                citySpinner.setEnabled(true);
                List<String> tmpProv = new ArrayList<String>();
                tmpProv.add(getString(Strings.select_province));
                CityListAdapter adapter = new CityListAdapter(HomeScreen1.this, tmpProv);
                citySpinner.setAdapter(adapter);
            }
        });
        final List<ProvienceState> provinces = list.getProvienceList();
        // The row text is set to the province name explicitly, instead of whatever the item's
        // toString would show.
        ArrayAdapter<ProvienceState> stateAdapter = new ArrayAdapter<ProvienceState>(this, android.R.layout.select_dialog_item, android.R.id.text1, provinces) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Get the Item from ListView
                View view = super.getView(position, convertView, parent);

                // Initialize a TextView for ListView each Item
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                tv.setText(provinces.get(position).getName());

                return view;
            }
        };
        builder.setAdapter(stateAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Stores the code under the list's name, the same key held in
                        // selectedProvince that onSearch checks. The chosen province's city list
                        // then opens in showCityDialog.
                        searchParams.put(list.getName(), provinces.get(item).getCode());
                        dialog.dismiss();
                        showCityDialog(provinces.get(item).getCityList());
                    }
                });
        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Lists the given countries with their flags. The chosen country either restores address mode
     * (US) or moves on to the province dialog.
     */
    public void showCountryDialog(String label, final CountryList countryList) {
        final List<Country> countries = countryList.getCountryList();


        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
        builder.setTitle(label);
        builder.setInverseBackgroundForced(true);
        // With a null listener, Cancel just closes the dialog and leaves all selections unchanged.
        builder.setNegativeButton(Strings.cancel_str, null);

        ArrayAdapter<Country> stateAdapter = new ArrayAdapter<Country>(this, android.R.layout.select_dialog_item, android.R.id.text1, countries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Get the Item from ListView
                View view = super.getView(position, convertView, parent);

                // Initialize a TextView for ListView each Item
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                tv.setText(countries.get(position).getName());
                String assetPath = countries.get(position).getCode() + ".png";
                Bitmap flag = loadFlag(assetPath.toLowerCase());
                if (flag != null) {
                    Drawable resDrawable = new BitmapDrawable(getResources(), flag);
                    // Flags are drawn at 60dp square. The 25dp padding is rounded to pixels, e.g.
                    // at density 2: 25*2 + 0.5 = 50.5, which becomes 50. The resources field read
                    // here is assigned in showCountryPicker before this dialog is built.
                    resDrawable.setBounds(0, 0, ProjectUtil.dpToPx(60), ProjectUtil.dpToPx(60));
                    tv.setCompoundDrawables(resDrawable, null, null, null);
                } else {
                    tv.setCompoundDrawables(null, null, null, null);
                }
                tv.setCompoundDrawablePadding((int) (25 * resources.getDisplayMetrics().density + 0.5f));
                return view;
            }
        };
        builder.setAdapter(stateAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {

                        // Records the code both in selectedCountry and in searchParams under the
                        // country list's name, which onSearch forwards.
                        selectedCountry = countries.get(item).getCode();
                        searchParams.put(countryList.getName(), selectedCountry);
                        ImageView countryLogo = (ImageView) findViewById(Ids.countrySelect);
                        String assetPath = countries.get(item).getCode() + ".png";
                        Bitmap flag = loadFlag(assetPath.toLowerCase());
                        if (flag != null) {
                            flag = Bitmap.createScaledBitmap(flag, ProjectUtil.dpToPx(60), ProjectUtil.dpToPx(60), true);
                            countryLogo.setImageBitmap(flag);
                            countryLogo.setVisibility(View.VISIBLE);
                        } else {
                            countryLogo.setVisibility(View.INVISIBLE);
                        }

                        dialog.dismiss();
                        // A null or US choice returns the bar to free-text address mode with the
                        // field cleared, the city spinner hidden and the mic shown.
                        if (selectedCountry == null || "US".equals(selectedCountry)) {
                            TextView addressField = (TextView) findViewById(Ids.addressField);
                            addressField.setText("");

                            addressField.setVisibility(View.VISIBLE);
                            findViewById(Ids.citySpinner).setVisibility(View.GONE);
                            findViewById(Ids.search).setVisibility(View.GONE);
                            findViewById(Ids.voiceReco).setVisibility(View.VISIBLE);
                            return;
                        }

                        // For other countries the province dialog opens at once. The spinner is
                        // tagged with the province list, so later touches reopen it.
                        ProvinceStateList provinceList = countries.get(item).getProvinceStateList();
                        selectedProvince = provinceList != null ? provinceList.getName() : null;
                        showProvinceDialog(provinceList);
                        findViewById(Ids.addressField).setVisibility(View.GONE);
                        View d = findViewById(Ids.citySpinner);
                        d.setVisibility(View.VISIBLE);
                        d.setTag(countries.get(item).getProvinceStateList());
                        findViewById(Ids.search).setVisibility(View.VISIBLE);
                        findViewById(Ids.voiceReco).setVisibility(View.GONE);

                        Log.i(tag, "Provience code:" + selectedProvince);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A null city list shows nothing, so choosing a province without cities ends the selection
     * there.
     */
    protected void showCityDialog(final List<String> cityList) {
        if (cityList == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);


        View dialogView = View.inflate(this, AppResources.LayoutIds.city_list_dialague, null);

        ListView list = (ListView) dialogView.findViewById(Ids.list);
        dialogView.findViewById(Ids.list).setBackgroundColor(brandingSettings.getPrimaryColor());
        ((TextView) dialogView.findViewById(Ids.searchBox)).setHintTextColor(brandingSettings.getHeaderColor());
        dialogView.findViewById(Ids.titleLayout).setBackgroundColor(-6381922);
        ((TextView) dialogView.findViewById(Ids.title)).setTextColor(brandingSettings.getHeaderTextColor2());
        ((TextView) dialogView.findViewById(Ids.title)).setTypeface(null, 1);
        // Copies the list with a select-city prompt at index 0, leaving the caller's list
        // untouched. Row 0 of both the spinner and the dialog is therefore the prompt.
        List<String> tmpCityList = new ArrayList<String>(cityList);
        tmpCityList.add(0, getString(Strings.select_city));
        final CityListAdapter cityAdapter = new CityListAdapter(this, tmpCityList);

        EditText searchBox = (EditText) dialogView.findViewById(Ids.searchBox);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Abstract Method of TextWatcher Interface.
            }

            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
                // Abstract Method of TextWatcher Interface.
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Filters on the uppercased query. How it matches is decided by CityListAdapter's
                // filter.
                cityAdapter.getFilter().filter(s.toString().toUpperCase());

            }
        });
        searchBox.setSingleLine();
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        final Spinner citySpinner = (Spinner) findViewById(Ids.citySpinner);
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton(getString(Strings.cancel_str), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                citySpinner.setEnabled(true);
            }
        });


        // The spinner and the dialog list share one adapter, so a clicked row's position, even in
        // a filtered list, selects the same entry in the spinner.
        citySpinner.setAdapter(cityAdapter);
        // The tag becomes the city list, so the next touch on the spinner reopens the city dialog
        // and not the province dialog.
        citySpinner.setTag(cityList);
        list.setAdapter(cityAdapter);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        list.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adView,
                                            View view, int position, long arg3) {

                        dialog.dismiss();
                        citySpinner.setSelection(position);
                        String city = citySpinner.getSelectedItem().toString();
                        // Choosing the prompt row stores nothing, so onSearch still reports that a
                        // city is missing.
                        if (!getString(Strings.select_city).equals(city))
                            searchParams.put("city", citySpinner.getSelectedItem().toString());

                    }
                });
        dialog.show();
        // These flags are cleared on the shown dialog's window so its search box can take focus
        // and bring up the soft keyboard, which is then requested visible.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }


    /**
     * Applies branding colours, makes sure currentMenu is set and valid, and then builds the
     * search bar and menu pages. Color.parseColor throws IllegalArgumentException on a colour
     * string it cannot parse.
     */
    public void buildHomeScreen() {
        brandingSettings = SearchService.getBrandTheme();
        ViewGroup screen = (ViewGroup) findViewById(Ids.screen);
        if (brandingSettings != null) {
            screen.setBackgroundColor(brandingSettings.getPrimaryColor());
            BrandingInfo brandingInfo = brandingSettings.getBranding();
            findViewById(Ids.iconMenuLayout).setBackgroundColor(brandingInfo != null ? Color.parseColor(brandingInfo.getGridBackgroundColor()) : brandingSettings.getSecondaryColor());
            findViewById(Ids.searchBarLayout).setBackgroundColor(brandingInfo != null ? Color.parseColor(brandingInfo.getMenuBackgroundColor()) : brandingSettings.getPrimaryColor());
        }
        applyHeaderBranding();


        // Without a menu or a data manager there is nothing to show, so an error alert is raised.
        // A menu that is already set skips these checks.
        if (currentMenu == null && dataManager == null) {
            ProjectUtil.showErrorAlertFinish(getString(Strings.general_exception_error), this, false);
            return;
        } else if (currentMenu == null && dataManager != null) {
            Response response = dataManager.getLastResponse();
            MainMenu mainMenu = response != null ? response.getMainMenu() : null;
            currentMenu = mainMenu != null ? mainMenu.getMenu() : null;
            // A group menu is reorganized before use and a plain menu is used as is. Any other
            // type, or no menu at all, sends the user to the login activity with a session error.
            if (currentMenu != null && currentMenu.getMenuType() == Menu.MENU_TYPE_GROUP) {
                ProjectUtil.reorganizeMenu(currentMenu);
            } else if (currentMenu == null || currentMenu.getMenuType() != Menu.MENU_TYPE_PLAIN) {
                showError(getString(Strings.session_error), ProjectUtil.getLoginActivityClass(getApplicationContext()));
                return;
            }
        }

        // Runs only after the menu checks pass, since both steps need the layout and
        // setupMenuPages needs currentMenu.
        ViewGroup searchBarParent = (ViewGroup) findViewById(Ids.searchBarLayout);
        setupSearchBar(searchBarParent);


        setupMenuPages();
    }

    /**
     * Acts on the MenuItem that getView stored in the tapped icon's tag.
     */
    public void handleAction(View view) {
        handleMenuItem((MenuItem) view.getTag());
    }

    /**
     * The page indicator is attached and shown only when there is more than one page.
     */
    public void setupMenuPages() {
        ViewFlow fl = (ViewFlow) findViewById(Ids.viewflow);
        BaseAdapter bs = new MenuGridAdapter(this, currentMenu);
        fl.setAdapter(bs, 0);
        CircleFlowIndicator pageIndicator = (CircleFlowIndicator) findViewById(Ids.viewflowindic);
        if (bs.getCount() > 1) {
            pageIndicator.setVisibility(View.VISIBLE);
            fl.setFlowIndicator(pageIndicator);
        } else {
            pageIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when refineSettings is null or the chosen list has no countries. It assigns
     * resources, which showCountryDialog's row views read for padding.
     */
    protected void showCountryPicker() {
        resources = getResources();
        if (refineSettings != null) {
            List<CountryList> countryLists = refineSettings.getCountryList();
            CountryList countryList = null;
            if (countryLists != null && countryLists.size() > 0)
                countryList = countryLists.get(0);

            // The same list choice as the auto-detect: the first list, or a FOR_SALE one. A null
            // countryLists skips this loop.
            if (countryLists != null) {
                for (CountryList c : countryLists) {
                    if ("FOR_SALE".equalsIgnoreCase(c.getApplicationType())) {
                        countryList = c;
                        break;
                    }
                }
            }
            List<Country> cl = countryList != null ? countryList.getCountryList() : null;
            if (cl == null) {
                return;
            }
            // From here on, touches on the city spinner are dispatched by its tag to the province
            // or city dialog.
            findViewById(Ids.citySpinner).setOnTouchListener(new TagTouchListener());
            showCountryDialog("Select " + countryList.getLabel(), countryList);
        }
    }

    /**
     * Fetches refine settings only when none are cached, then opens the country picker. A server
     * error message, a null response or missing settings in the response each raise an alert and
     * stop.
     */
    public void onCountryClick(View v) {
        new SplashSearch(this, 1, getString(Strings.loading_countries), false) {
            Response response = null;

            @Override
            protected void runSearch() {
                if (refineSettings == null) {
                    response = dataManager.getRefineSettings(null);
                }
            }

            @Override
            protected void onSearchSuccess() {
                if (refineSettings == null) {
                    com.lorranix.android.xml.Error request = (response != null ? response.getError() : null);
                    String message = null;
                    if (request != null) {
                        message = request.getErrorMessage();
                        ProjectUtil.showErrorAlertFinish(message, HomeScreen1.this, false);
                        return;
                    } else if (response != null && request == null) {
                        refineSettings = response.getRefineSettings();
                    } else {
                        message = getString(Strings.general_exception_error);
                        ProjectUtil.showErrorAlertFinish(message, HomeScreen1.this, false);
                        return;
                    }
                    if (refineSettings == null) {
                        message = getString(Strings.general_exception_error);
                        ProjectUtil.showErrorAlertFinish(message, HomeScreen1.this, false);
                        return;
                    }
                }


                showCountryPicker();
            }

        }.startSearch();
    }

    /**
     * The third argument sets display order, so Settings (order 1) is listed before Exit (order
     * 2). Item ids 1 and 2 are matched in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {

        menu.add(0, 1, 2, "Exit").setIcon(AppResources.Drawables.exit);
        menu.add(0, 2, 1, "Settings").setIcon(AppResources.Drawables.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case 1:
                Logger.log("App Exit");
                finish();
                return true;
            case 2:
                Logger.log("Settings Selected");
                Intent intent = new Intent();
                // The settings activity is started by class name string, so renaming that class
                // fails only at run time with ActivityNotFoundException.
                intent.setClassName(this, "com.lorranix.android.login.SettingsActivity");
                startActivity(intent);
                return true;
            default:
                return false;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * On ACTION_DOWN, opens a dialog chosen by the view's tag: a province list opens the province
     * dialog, a plain list opens the city dialog, and no tag opens the country picker. Returning
     * true consumes the touch, so the spinner's own dropdown never opens for these cases.
     */
    public class TagTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Object tag = view.getTag();
                if (tag instanceof ProvinceStateList) {
                    ProvinceStateList list = (ProvinceStateList) tag;
                    showProvinceDialog(list);
                    return true;
                } else if (tag instanceof List) {
                    showCityDialog((List<String>) tag);
                    return true;
                } else if (tag == null) {
                    onCountryClick(null);
                    return true;
                }
                // Any other tag type is only logged, and the touch is passed on unconsumed.
                Log.i(HomeScreen1.this.tag, "Un expected Data " + tag);
            }
            return false;
        }
    }

    @Override
    public void onSearch(View v) {
        Logger.log("Go button Clicked");
        int viewToLaunch = ProjectUtil.getSharedInt(this, "default_view_new");
        Analytics.trackEvent("01-Single line entry", "Where Used", "Home Screen");
        Analytics.trackEvent("01-Search By Country", "Where Used", "Home Screen");
        // A null selectedCountry is reported as US, matching the address mode used for it below.
        Analytics.trackEvent("01-Search By Country", "Selected Country ", selectedCountry != null ? selectedCountry : "US");

        EditText mEditText = (EditText) findViewById(Ids.searchBarLayout).findViewById(Ids.addressField);
        String query = ProjectUtil.getTrimmedText(mEditText);
        int type = 2;
        // Non-US search (type 3) ignores the typed text. It requires a province code when the
        // country has a province list, and it always requires a city.
        if (selectedCountry != null && !"US".equalsIgnoreCase(selectedCountry)) {
            dataManager.clearExtraParams();

            type = 3;
            if (selectedProvince != null) {
                String prov = searchParams.get(selectedProvince);
                if (prov == null || prov.length() < 1) {
                    query = getString(Strings.select_province_city);
                    ProjectUtil.showErrorAlertFinish(query, this, false);
                    return;
                }
            }

            String city = searchParams.get("city");
            if (city == null || city.length() < 1) {
                query = getString(Strings.select_city);
                ProjectUtil.showErrorAlertFinish(query, this, false);
                return;
            }
            // Every entry in searchParams is forwarded, e.g. the country code, the province code
            // and the city, all under the keys set by the pickers.
            for (Map.Entry<String, String> param : searchParams.entrySet()) {
                dataManager.addExtraParam(param.getKey(), param.getValue());
            }
        } else {
            // US search (type 2) requires non-empty address text. The literal query CRASH throws a
            // RuntimeException instead of searching.
            if (query == null || query.length() < 1) {
                ProjectUtil.showErrorAlert(getString(Strings.enter_address), HomeScreen1.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                return;
            } else if ("CRASH".equals(query))
                throw new RuntimeException("You ask me to crash");
            Analytics.trackEvent("01-Main Menu", "Menu Items", "Single Line Entry");
            Analytics.trackEvent("01-Single line entry", "What was Used", "Keyboard");

            // Extra params are cleared first, so values from an earlier search do not leak into
            // this one.
            dataManager.clearExtraParams();
            dataManager.setApplicationType("FOR_SALE");
            dataManager.addExtraParam("address", query);
            ProjectUtil.hideKeyboard(this, mEditText);
        }
        // Both modes end here. resultsPerPage is inherited from HomeActivity.
        ProjectUtil.openAddressSearch(this, type, viewToLaunch, resultsPerPage);
    }
}
