/*
 * Shows a list of area-information menu items and opens the web page behind the item the user
 * taps. The menu comes from one of two built-in XML definitions, or from a sub-menu handed over by
 * another instance of this screen through the static currentMenu. reorganizeMenu flattens a group
 * menu into one list: each group header, then its children. MenuAdapter draws the rows and tags
 * each row with its item. onItemClick then reads that tag and opens either a new GroupMenu on the
 * item's sub-menu or a web-view activity whose URL is built from DataProvider.baseUrl, the item's
 * path and ProjectUtil.searchAddress.
 */
package com.lorranix.android.results;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.Logger;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingManager;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuImage;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.Response;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Screen listing the area overview menu items.
 */
public class GroupMenu extends AppActivity implements AdapterView.OnItemClickListener {

    /**
     * Filled in onCreate and may stay null; onStart reads the brand theme from it only when it is
     * set.
     */
    protected SearchService configManager;
    /**
     * Reloaded from SearchService in onCreate, onRestart and applyHeaderBranding; onCreate stops
     * before building the list while it is null.
     */
    private BrandTheme theme = null;

    // built-in menu definitions, chosen by the AREA_MENU_TYPE extra
    private static final String appletOverviewXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?> <response xmlns=\"http://www.realty.example/sa\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.realty.example/sa sa.xsd \"><mainMenu><menu><menuItem><menuId>1</menuId><name>Area Overview</name><shortName>Overview</shortName><type>MENU_GROUP</type><menu><menuItem><menuId>2</menuId><name>Population</name><shortName>Population</shortName><type>WEB_VIEW</type><webView>StatsPopulation.jsp?</webView></menuItem><menuItem><menuId>2</menuId><name>Annual Income</name><shortName>Annual Income</shortName><type>WEB_VIEW</type><webView>StatsIncome.jsp?</webView></menuItem><menuItem><menuId>2</menuId><name>Ethnicity</name><shortName>Ethnicity</shortName><type>WEB_VIEW</type><webView>StatsEthnicity.jsp?</webView></menuItem><menuItem><menuId>2</menuId><name>Recently Sold Homes</name><shortName>Recently Sold Homes</shortName><type>WEB_VIEW</type><webView>StatsSoldHomes.jsp?</webView></menuItem><menuItem><menuId>2</menuId><name>Education</name><shortName>Education</shortName><type>WEB_VIEW</type><webView>StatsEducation.jsp?</webView></menuItem></menu></menuItem><menuItem><menuId>1</menuId><name>Area Schools</name><shortName>Area Schools</shortName><type>MENU_GROUP</type><menu><menuItem><menuId>2</menuId><name>Elementary Schools</name><shortName>Elementary Schools</shortName><type>WEB_VIEW</type><webView>Schools.jsp?level=Elementary&amp;</webView></menuItem><menuItem><menuId>2</menuId><name>Middle Schools</name><shortName>Middle Schools</shortName><type>WEB_VIEW</type><webView>Schools.jsp?level=Junior High&amp;</webView></menuItem><menuItem><menuId>2</menuId><name>High Schools</name><shortName>High Schools</shortName><type>WEB_VIEW</type><webView>Schools.jsp?level=High School&amp;</webView></menuItem></menu> </menuItem></menu></mainMenu></response>";

    /**
     * Used when AREA_MENU_TYPE is non-zero; unlike the other definition it holds only the schools
     * group, so the flattened list has four rows: the header and its three levels.
     */
    private static final String globalOverviewXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?> <response xmlns=\"http://www.realty.example/sa\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.realty.example/sa sa.xsd \"><mainMenu><menu><menuItem><menuId>1</menuId><name>Area Schools</name><shortName>Area Schools</shortName><type>MENU_GROUP</type><menu><menuItem><menuId>2</menuId><name>Elementary Schools</name><shortName>Elementary Schools</shortName><type>WEB_VIEW</type><webView>Schools.jsp?level=Elementary&amp;</webView></menuItem><menuItem><menuId>2</menuId><name>Middle Schools</name><shortName>Middle Schools</shortName><type>WEB_VIEW</type><webView>Schools.jsp?level=Junior High&amp;</webView></menuItem><menuItem><menuId>2</menuId><name>High Schools</name><shortName>High Schools</shortName><type>WEB_VIEW</type><webView>Schools.jsp?level=High School&amp;</webView></menuItem></menu> </menuItem></menu></mainMenu></response>";

    /**
     * Static so that one GroupMenu can pass a sub-menu to the next one it starts; onCreate parses
     * a built-in definition only while this is null, and onStop and onDestroy reset it to null.
     */
    private static Menu currentMenu;

    /**
     * Maps a menu type name to a code, ignoring case, so "web_view" also yields 3; only code 3 is
     * acted on in this class.
     */
    private int toMenuTypeCode(String menuType) {
        if ("GPS_SEARCH".equalsIgnoreCase(menuType))
            return 1;
        else if ("ADVANCED_SEARCH".equalsIgnoreCase(menuType))
            return 2;
        else if ("WEB_VIEW".equalsIgnoreCase(menuType))
            return 3;
        else if ("FAVORITES".equalsIgnoreCase(menuType))
            return 4;
        else if ("CALL".equalsIgnoreCase(menuType))
            return 5;
        else if ("SETTINGS".equalsIgnoreCase(menuType))
            return 6;
        else if ("MAP_SEARCH".equalsIgnoreCase(menuType))
            return 7;
        else if ("ADDRESS_SEARCH".equalsIgnoreCase(menuType))
            return 8;
        else if ("COMMUNITY_SEARCH".equalsIgnoreCase(menuType))
            return 9;
        else if ("ZIP_SEARCH".equalsIgnoreCase(menuType))
            return 10;
        else if ("LISTING_NUMBER_SEARCH".equalsIgnoreCase(menuType))
            return 11;
        else if ("HOT_PICKS".equalsIgnoreCase(menuType))
            return 12;
        else if ("FEEDBACK".equalsIgnoreCase(menuType))
            return 13;
        // Reached for MENU_GROUP, for unknown names and for null, since equalsIgnoreCase(null) is
        // false.
        return 0;
    }

    /**
     * Row source for the list; it keeps the Menu it was given, so a later change to that menu's
     * item list changes what the rows show.
     */
    private static class MenuAdapter extends BaseAdapter {

        private Context context;
        private Menu menu;

        public MenuAdapter(Context context, Menu menu) {
            this.context = context;
            this.menu = menu;
        }

        @Override
        public int getCount() {
            // After reorganizeMenu this counts headers and children together, for example 10 rows
            // for the default definition.
            return menu.getMenuItems().size();
        }

        @Override
        public Object getItem(int position) {
            return menu.getMenuItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions; onItemClick reads the item from the row's tag, not from
            // this id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout ll = new LinearLayout(context);

            TextView name = new TextView(context);
            ImageView iconView = new ImageView(context);
            ll.setGravity(Gravity.CENTER_VERTICAL);

            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
            iconView.setLayoutParams(p);
            iconView.setPadding(10, 0, 0, 0);

            MenuItem item = (MenuItem) menu.getMenuItems().get(position);
            name.setText(item.getName());

            MenuImage icon = null;
            if (item != null)
                icon = item.getImage();

            // Colors come from DataProvider's brand theme, not from the theme field of the
            // activity.
            ll.setBackgroundColor((DataProvider.getBrandTheme()).getPrimaryColor());
            name.setGravity(Gravity.CENTER_VERTICAL);
            // Fixed widths, heights and paddings here are raw pixel values, not density-scaled.
            name.setWidth(420);
            name.setPadding(10, 11, 0, 11);
            name.setTextSize(25);
            name.setTextColor((DataProvider.getBrandTheme()).getTextColor());
            // Group headers get a gradient background, smaller bold text pinned to the bottom of a
            // 24-pixel-high view, and no focus or click handling on the text itself.
            if ("MENU_GROUP".equalsIgnoreCase(item.getMenuType())) {
                ll.setBackgroundResource(AppResources.Drawables.gradient);
                name.setClickable(false);
                name.setFocusable(false);
                name.setFocusableInTouchMode(false);
                name.setTextSize(18);
                // A missing or malformed branding menu text color keeps the text color set above.
                BrandingInfo branding = (DataProvider.getBrandTheme()).getBranding();
                String menuTextColor = branding != null ? branding.getMenuTextColor() : null;
                if (menuTextColor != null) {
                    try {
                        name.setTextColor(Color.parseColor(menuTextColor));
                    } catch (IllegalArgumentException e) {
                        // keep the text color set above
                    }
                }
                name.setPadding(10, 0, 0, 0);
                name.setGravity(Gravity.BOTTOM);
                name.setHeight(24);
                name.setTypeface(Typeface.DEFAULT_BOLD);
            }

            ll.addView(name);
            // onItemClick reads this tag to learn which MenuItem was tapped.
            ll.setTag(item);
            return ll;
        }
    }

    /**
     * Flattens one level of nesting. Each top-level item is added, its sub-menu is detached, and
     * that sub-menu's items follow it. Example for the default definition: [Area Overview(5), Area
     * Schools(3)] becomes 10 items, a header, five pages, a header, three pages. Because the
     * headers lose their sub-menus, tapping one no longer opens a sub-screen.
     */
    private void reorganizeMenu(Menu menu) {
        ArrayList<MenuItem> newMenuItems = new ArrayList<MenuItem>();

        // The done flag keeps a menu that is shown again from being flattened a second time.
        if (menu.getMenuType() == Menu.MENU_TYPE_GROUP && !menu.isReorganizeDone()) {
            for (MenuItem item : menu.getMenuItems()) {
                Menu temp = item.getMenu();
                item.setMenu(null);
                newMenuItems.add(item);
                List<MenuItem> menuItems = null;
                // if it has child nodes add them as leaf
                if (temp != null) {
                    menuItems = temp.getMenuItems();
                }
                Iterator<MenuItem> it = null;
                if (menuItems != null) {
                    it = menuItems.iterator();
                }
                if (it != null) {
                    while (it.hasNext()) {
                        newMenuItems.add(it.next());
                    }
                }
            }

            // if the newMenuItems has elements then copy them
            if (newMenuItems.size() > 0) {
                menu.setMenuItems(newMenuItems);
            }
            menu.setReorganizeDone(true);
        }
    }

    /**
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android
     *      .widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag set in MenuAdapter.getView supplies the item, so position is not used.
        MenuItem item = (MenuItem) view.getTag();
        openMenuItem(item);
    }

    /**
     * An item with a non-empty sub-menu opens another GroupMenu; every other item goes to
     * openWebView.
     */
    private void openMenuItem(MenuItem item) {
        Menu menu = item.getMenu();
        if (menu != null && menu.getMenuItems().size() > 0) {
            Intent overview = new Intent();
            overview.setClass(GroupMenu.this, GroupMenu.class);
            startActivity(overview);
            // Setting this after startActivity still reaches the new screen, because startActivity
            // only queues the launch and the new instance reads currentMenu later, in its
            // onCreate.
            currentMenu = menu;
        } else {
            openWebView(item);
        }
    }

    /**
     * The ids 1 and 2 are the ones onCreateOptionsMenu assigns to Area and Home; any other id is
     * reported as unhandled.
     */
    private boolean handleOptionItem(int menuItemid) {
        switch (menuItemid) {
        case 1: // Area
            ProjectUtil.setSearchTypeIndex("STATS");
            ProjectUtil.openAreaOverview(this, ProjectUtil.getSearchTypeIndex(), 0);
            return true;
        case 2: // Home
            ProjectUtil.openHomeActivity(this);
            return true;
        default:
            return false;
        }
    }

    /**
     * Every tap is recorded under "01-Area Stats" with the item name, including taps on group
     * headers, which map to code 0 and open nothing.
     */
    private void openWebView(MenuItem item) {
        String menuType = item.getMenuType();
        String name = item.getName();

        int type = toMenuTypeCode(menuType);

        Analytics.trackEvent("01-Area Stats", "Selected", name);

        // only WEB_VIEW items are opened here
        if (type == 3) {
            String url = item.getWebView();
            String base = DataProvider.baseUrl;

            // The item's relative path, such as "StatsPopulation.jsp?", is appended to the base
            // URL; the address query from searchAddress.toURLString() is added below.
            url = base + url;
            String cityName = ProjectUtil.searchAddress.getCity();
            String stateName = ProjectUtil.searchAddress.getState();
            String zipCode = ProjectUtil.searchAddress.getZip();
            StringBuffer buffer = new StringBuffer();

            // Builds the page title from the search address, skipping empty parts: city "A", state
            // "B", zip "1" gives "A,B 1", and only zip "1" gives " 1".
            if (cityName != null && !"".equals(cityName)) {
                buffer.append(cityName + ",");
            }

            if (stateName != null && !"".equals(stateName)) {
                buffer.append(stateName);
            }

            if (zipCode != null && !"".equals(zipCode)) {
                buffer.append(" " + zipCode);
            }

            // Treats a null URL as empty so the length check below can route it to the error
            // dialog.
            StringBuffer webviewurl = new StringBuffer(url == null ? "" : url);

            if (webviewurl.length() > 0) {
                webviewurl.append(ProjectUtil.searchAddress.toURLString());

                Intent generic = new Intent();
                generic.setClassName(GroupMenu.this, ProjectUtil.getWebViewClassName());

                // Spaces in the assembled URL are encoded before it is passed on, since the school
                // paths contain levels such as "High School".
                generic.putExtra("url", ProjectUtil.encodeUrlSpaces(webviewurl.toString()));
                generic.putExtra("popup", "true");

                // mark as an area overview item
                generic.putExtra("area", true);
                generic.putExtra("title", buffer.toString());
                startActivity(generic);

            } else {
                // Passing false leaves this screen open after the user dismisses the error.
                showErrorDialog(getString(AppResources.Strings.general_exception_error), false);
            }
        }
    }

    /**
     * Colors the header bar with the theme's header color and places the bundled login_header
     * image in it; nothing changes when the layout has no header bar or no theme is loaded.
     */
    protected void applyHeaderBranding() {
        ViewGroup headerBar = (ViewGroup) findViewById(AppResources.Ids.HeaderBar);
        if (headerBar != null) {
            theme = SearchService.getBrandTheme();
            if (theme != null) {
                headerBar.setBackgroundColor(theme.getHeaderColor());
                BitmapDrawable dr = new BitmapDrawable(this.getResources(), BitmapFactory.decodeResource(this.getResources(), AppResources.Drawables.login_header));
                if (dr != null) {
                    ImageView headerImage = ((ImageView) headerBar.findViewById(AppResources.Ids.headerimage));
                    headerImage.setImageDrawable(dr);
                }
            }
        }
    }

    /**
     * Shows a modal error that cannot be cancelled by the back button; its single OK button closes
     * the dialog and, when finished is true, also closes this screen.
     */
    protected void showErrorDialog(String msg, boolean finished) {
        final boolean finisheds = finished;
        final GroupMenu owner = this;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (finisheds)
                    owner.finish();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
        builder.setIcon(AppResources.Drawables.icon);
        builder.setTitle(getString(AppResources.Strings.error_title));

        builder.setMessage(msg);
        builder.setNeutralButton(AppResources.Strings.btn_ok, listener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // When the app process was restarted, the helper decides what happens and this screen sets
        // up nothing.
        if (ProjectUtil.checkAppKilled(this)) {
            return;
        }

        setContentView(AppResources.LayoutIds.home_screen);
        configManager = SearchService.getInstanceOrNull();
        theme = SearchService.getBrandTheme();
        if (theme == null)
            return;

        final RelativeLayout homeScreenLayout = (RelativeLayout) findViewById(AppResources.Ids.homeScreenLayout);

        Intent intent = getIntent();
        // 0, also the default when the extra is missing, selects the definition with both the
        // overview and schools groups; any other value selects the schools-only one.
        int areaMenuType = intent.getIntExtra("AREA_MENU_TYPE", 0);
        homeScreenLayout.setBackgroundColor(theme.getPrimaryColor());
        applyHeaderBranding();

        // A sub-menu passed in by openMenuItem takes priority; the built-in XML is parsed only
        // when none was passed.
        if (currentMenu == null) {
            Response menuResponse = null;
            if (areaMenuType == 0) {
                menuResponse = ProjectUtil.parseResponse(appletOverviewXml);
            } else {
                menuResponse = ProjectUtil.parseResponse(globalOverviewXml);
            }
            if (menuResponse != null) {
                currentMenu = menuResponse.getMainMenu() == null ? null : (menuResponse.getMainMenu().getMenu());
            } else {
                currentMenu = null;
            }
        }

        // With no menu to show, the error dialog closes this screen once dismissed.
        if (currentMenu == null) {
            showErrorDialog(getString(AppResources.Strings.general_exception_error), true);
            return;
        }

        if (currentMenu.getMenuType() == Menu.MENU_TYPE_GROUP) {
            reorganizeMenu(currentMenu);
        }

        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        final ListView listView = (ListView) findViewById(AppResources.Ids.listView);

        ListAdapter adapter = new MenuAdapter(this, currentMenu);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setPadding(1, 1, 1, 1);

        listView.setCacheColorHint(0);
        // Default list background, replaced when the branding supplies a menu background color.
        int menuBackgroundColor = Color.parseColor("#202F87");
        ColorDrawable dividerColor = null;
        if (theme != null) {
            BrandingInfo branding = theme.getBranding();
            String menuBack = branding != null ? branding.getMenuBackgroundColor() : null;
            if (menuBack != null) {
                menuBackgroundColor = Color.parseColor(menuBack);
            }

            String gridBorder = branding != null ? branding.getGridBorderColor() : null;
            // The 2-pixel divider is applied only when the branding supplies a grid border color
            // that is not blank.
            if (gridBorder != null && gridBorder.trim().length() > 0) {
                dividerColor = new ColorDrawable(Color.parseColor(gridBorder));
            }

            if (dividerColor != null) {
                listView.setDivider(dividerColor);
                listView.setDividerHeight(2);
            }
        }
        listView.setBackgroundColor(menuBackgroundColor);
        listView.setLayoutParams(listParams);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Returning false while a search is running shows no options menu at all.
        if (SplashSearch.searchInProgress)
            return false;

        // The Area option and its prompt appear only when the is_c21_build string parses as true,
        // which Boolean.parseBoolean grants just for "true" in any case.
        if (Boolean.parseBoolean(getString(AppResources.Strings.is_c21_build))) {
            android.view.MenuItem area = menu.add(0, 1, 1, "Area");
            area.setIcon(AppResources.Drawables.area);

            // The prompt is shown only during the user's first three logins, that is, for counts 0
            // to 2.
            if (RatingManager.getLoginCount(this) < 3) {
                Toast toastText = Toast.makeText(this, (getResources()).getString(AppResources.Strings.area_toast_prompt), Toast.LENGTH_LONG);
                toastText.setGravity(Gravity.CENTER, 0, 0);
                toastText.show();
            }
        }
        android.view.MenuItem home = menu.add(0, 2, 2, "Home");
        home.setIcon(AppResources.Drawables.menu_home);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the hand-over menu so a later GroupMenu that receives no sub-menu rebuilds from
        // the built-in XML.
        currentMenu = null;
        finish();
    }

    /**
     * @see android.app.Activity#onLowMemory()
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Invoked by the Android OS when the application is low on memory.
        Logger.log("LOW MEMORY CALLED");

    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        return handleOptionItem(item.getItemId());
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // The theme is reloaded on return to this screen, because it may have been set after the
        // screen was first created.
        this.theme = SearchService.getBrandTheme();
    }

    @Override
    public void onStart() {
        super.onStart();

        // 30 * 60 * 1000 = 1,800,000 ms, so a session resumed within thirty minutes continues the
        // earlier one.
        new FlurryAgent.Builder().withContinueSessionMillis(30 * 60 * 1000).build(this, getString(AppResources.Strings.flurry_key));
        FlurryAgent.onStartSession(this);
        if (this.configManager != null) {
            theme = this.configManager.getBrandTheme();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);

        // Release the reference we have
        currentMenu = null;
    }

}
