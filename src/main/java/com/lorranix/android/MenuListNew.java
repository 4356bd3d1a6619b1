/*
 * Builds the home menu screen: it takes the menu from the last server response, or from a submenu
 * handed over by a previous instance, and shows it in a branded list. List taps go through
 * handleMenuItem, which may ask for login or open a submenu, and then to dispatchMenuItem, which
 * maps the item's type string to a numeric code and starts the matching search, web, phone, share
 * or favorites screen. Menu icons download on one background thread that drains a shared queue and
 * then refreshes the adapter on the UI thread. Location updates are registered in onResume and
 * dropped in onPause. The static currentMenu2 is shared by every instance and cleared on destroy
 * or after a successful pro login.
 */
package com.lorranix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.search.AdvancedSearch;
import com.lorranix.android.search.ErrorAction;
import com.lorranix.android.search.NeighborhoodSearch;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.GpsManager;
import com.lorranix.android.util.LocationListener;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingManager;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.ContactInfo;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuImage;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SavedData;
import com.lorranix.android.xml.SavedProperty;
import com.lorranix.android.xml.SavedSearch;
import com.lorranix.android.xml.Share;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Gets its menu from the static currentMenu2 and its location from the provider this activity
 * registers with while it is in the foreground.
 */
public class MenuListNew extends HomeActivity implements AdapterView.OnItemClickListener, LocationListener {

    /**
     * Set by applyHeaderBranding and onStart; loadMainMenu checks it for null, so it can be absent
     * the first time the layout is built.
     */
    private BrandTheme branding = null;
    /**
     * Starts from the last known fix; the GPS menu actions overwrite it with a fresh request, and
     * onLocationChanged overwrites it whenever the provider reports.
     */
    private Location location = GpsManager.getLastLocation();
    /**
     * Loaded lazily by the adapter the first time a row is drawn, then reused for every later row.
     */
    private Typeface typeface = null;
    /**
     * Only the latest loader thread is kept; queueImage reads isAlive on it to decide whether a
     * new thread is needed.
     */
    private Thread  loaderThread = null;
    /**
     * Concurrent queue, because the UI thread adds images while the loader thread polls them.
     */
    private Queue<Image> imageQueue =  new ConcurrentLinkedQueue<Image>();
    /**
     * Attached to the header bar in applyHeaderBranding and kept for the life of the activity, so
     * its tap count persists across touches.
     */
    private DeveloperTapListener touchListener = new DeveloperTapListener();
    /**
     * Computed once when the class loads and used as the text size of every non-group row.
     */
    public static final int menuTextSize=ProjectUtil.getThumbnailSize();
    /**
     * Static so that a submenu chosen here is still visible to the next home activity's
     * loadMainMenu; null means the menu must be read from the last server response again.
     */
    public static Menu currentMenu2 = null;
    /**
     * May be null when no search service instance exists yet; every use below checks it, except
     * inside the SplashSearch callbacks.
     */
    protected SearchService dataManager2;
    
    @SuppressWarnings("deprecation")
    @Override
    protected void loadMainMenu() {
    	
        // The layout has to be set before any findViewById below, including the header lookup in
        // applyHeaderBranding.
        setContentView(AppResources.LayoutIds.home_screen);
        final RelativeLayout layoutTemplate = (RelativeLayout) findViewById(AppResources.Ids.homeScreenLayout);
        if(branding!= null){
        	layoutTemplate.setBackgroundColor(branding.getPrimaryColor());
        }
        // Besides colouring the header, this call assigns branding, so the menu-colour code
        // further down sees the current theme.
        applyHeaderBranding();
    	dataManager2 =  SearchService.getInstanceOrNull();
    	// With neither a handed-over menu nor a service to read one from, there is nothing to
    	// show; the dialog does not finish the activity.
    	if(currentMenu2 == null && dataManager2 == null) {
    		showErrorDialog(getString(AppResources.Strings.general_exception_error), false);
    		return;
    	}
    	
        // TODO: figure out what to do in case menu could not be parsed
    	if(currentMenu2 == null && dataManager2 != null) {
    		// The reuse check above means parsing happens only when no submenu was handed over,
    		// for example on first launch or after onDestroy cleared the field.
    		Response response = dataManager2.getLastResponse(); // getter could return null
    		MainMenu mainMenu       = (response != null ? response.getMainMenu() : null);
    		currentMenu2	   		= (mainMenu != null ? mainMenu.getMenu() : null);
    		
    		// Group menus are rearranged before display; plain menus are shown as they are; any
    		// other type, or no menu at all, is treated as a lost session and sends the user to
    		// the error screen with the login activity as the next step.
    		if(currentMenu2 != null && currentMenu2.getMenuType() == Menu.MENU_TYPE_GROUP){    			
    			ProjectUtil.reorganizeMenu(currentMenu2);
    		}else if(currentMenu2 == null || currentMenu2.getMenuType() != Menu.MENU_TYPE_PLAIN){
                ProjectUtil.createActivityIntent(MenuListNew.this,"LoginShim",(Map<String,Object>)null);
                showError(getString(AppResources.Strings.session_error),ProjectUtil.getLoginActivityClass(this.getApplicationContext()));
    			return;
    		}
    	}
    	
        // Full width and content height; applied to the list after its colours are set.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      
        ListView list = (ListView) findViewById(AppResources.Ids.listView);
        // The adapter reads items straight from currentMenu2, so later changes to that menu object
        // show up the next time the list redraws.
        list.setAdapter(new MenuAdapter(this, currentMenu2));
        list.setOnItemClickListener(this);
        // A cache colour hint of 0 keeps the list from painting a solid colour behind rows while
        // scrolling, so the background colour set below stays visible.
        list.setCacheColorHint(0);
        // Default list background; replaced by the brand's menu background colour only when the
        // brand supplies one.
        int bgColor = getResources().getColor(AppResources.Color2.app_background);
        
        if(branding !=null){
        	BrandingInfo brand = branding.getBranding();
        String color = null;
        	if(brand != null)color=brand.getMenuBackgroundColor();
            if(color != null)bgColor=Color.parseColor(color);
            color=(brand != null) ? brand.getGridBorderColor() : null;
            // the divider fades out at both ends
            int[] strokepattern = new int[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
            // Only entries 1 to 18 take the border colour, so entries 0 and 19 stay 0 and the
            // gradient starts and ends fully transparent; with no border colour, all 20 entries
            // stay 0 and the divider is invisible.
            if(color != null && color.trim().length()>0){
                int intColor= Color.parseColor(color);
                for(int i=1;i<strokepattern.length-1;i++){
                    strokepattern[i] = intColor;
                }
            }
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BL_TR , strokepattern);
            // On a 0 to 255 scale, 112 draws the divider at roughly 44% opacity.
            gd.setAlpha(112);
        	list.setDivider(gd);
        	list.setDividerHeight(2);
        }


        list.setBackgroundColor(bgColor);
        list.setLayoutParams(param);
        
        // The flag is switched on before the rating prompt, so while it stays true this block does
        // not run again on later menu loads.
        if(RatingManager.isMajorRelease(this) && !ProjectUtil.debugEnabled){
	        ProjectUtil.debugEnabled = true;
        	RatingManager ratingManager = new RatingManager(this);
	        ratingManager.maybeShowRating();
        }
    }
    
    @Override
    public void onLocationChanged(Location loc) {
        // Keeps the newest fix from the provider registered in onResume.
        location = loc;
    }

    @Override
    protected void handleMenuItem(MenuItem  menuItem) {
    	// Logged for every tap, before any login check or dispatch.
    	Analytics.logEvent("01-Main Menu","Menu Items",menuItem.getName());
    	// Items that need authentication go to the pro login screen unless the current session id
    	// matches the authenticated one, compared case-insensitively.
    	if(menuItem.isAuthenticate() && !(DataProvider.jsessionId.equalsIgnoreCase(DataProvider.authenticatedSession))){
    		String searchType = menuItem.getDataType();
    		// The item's data type and parameters are stored first so the search can continue once
    		// login succeeds.
    		DataProvider.extraParams = menuItem.getParameters();
    		if(dataManager2 != null){
    			dataManager2.setApplicationType(searchType);
    		}
    	    Intent proAuth = ProjectUtil.createActivityIntent(this, "ProAuthenticate", (Map<String,Object>)null);
    		Analytics.logEvent("01-Pro Login", "Where Used","Menu Option - Home Screen");
    	    // Request code 2 is not handled by onActivityResult, which acts only on 1, so
    	    // returning from this login does not reload the home screen.
    	    startActivityForResult(proAuth, 2);
    	}else{
    		com.lorranix.android.xml.Menu subMenu = menuItem.getMenu();
    		// A submenu with at least one item opens a new home activity; an empty or missing
    		// submenu falls through to dispatchMenuItem.
    		if (subMenu != null && subMenu.getMenuItems().size() > 0) {
    			Intent intent = new Intent("Home");
    			intent.addCategory(getString(AppResources.Strings.home_template));
    			intent.addCategory(getPackageName());
    			// Set before startActivity so the new activity's loadMainMenu finds this submenu
    			// and skips parsing the response.
    			currentMenu2 = subMenu;
        		startActivity(intent);
    		}
    		else {
        		dispatchMenuItem(menuItem);
    		}
    	}
    }
    
    @Override
    protected void showError(String errorMessage, String next) {
        Intent errorIntent = new Intent();
        errorIntent.setClass(MenuListNew.this, ErrorAction.class);
        errorIntent.putExtra("message", errorMessage);
        // The next extra is added only when given; loadMainMenu passes the login activity class
        // here after a session error.
        if(next != null)errorIntent.putExtra("next", next);
        startActivity(errorIntent);
    }
    
    /**
     * The dialog cannot be dismissed with Back; only the OK button closes it, and it also finishes
     * the activity when finishOnClose is true.
     */
    protected void showErrorDialog(String message, final boolean finishOnClose) {
        final Activity activity = this;
        DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if(finishOnClose) activity.finish();
           }
        };
        AlertDialog.Builder alert = new AlertDialog.Builder(this).setCancelable(false);
        alert.setIcon(AppResources.Drawables.icon);
        alert.setTitle(getString(AppResources.Strings.error_title));
        alert.setMessage(message);
        alert.setNeutralButton(getString(AppResources.Strings.btn_ok), onOkListener);
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    @Override
    protected int menuTypeCode(String menuType) {
        // Matching ignores case, and any unknown or null type keeps 0, which dispatchMenuItem
        // handles through its default branch with no action. For example "gps_search" gives 1, and
        // "SHARE_APP" gives 24.
        int code = 0;
    	
        if("AUTHENTICATE".equalsIgnoreCase(menuType))               code = 17;
        else if("GPS_SEARCH".equalsIgnoreCase(menuType))            code = 1;
        else if("ADVANCED_SEARCH".equalsIgnoreCase(menuType))       code = 2;
        else if("LOCATION_SEARCH".equalsIgnoreCase(menuType))       code = 15;
        else if("WEB_VIEW".equalsIgnoreCase(menuType))              code = 3;
        else if("FAVORITES".equalsIgnoreCase(menuType))             code = 4;
        else if("CALL".equalsIgnoreCase(menuType))                  code = 5;
        else if("SETTINGS".equalsIgnoreCase(menuType))              code = 6;
        else if("MAP_SEARCH".equalsIgnoreCase(menuType))            code = 7;
        else if("ADDRESS_SEARCH".equalsIgnoreCase(menuType))        code = 8;
        else if("COMMUNITY_SEARCH".equalsIgnoreCase(menuType))      code = 9;
        else if("ZIP_SEARCH".equalsIgnoreCase(menuType))            code = 10;
        else if("LISTING_NUMBER_SEARCH".equalsIgnoreCase(menuType)) code = 11;
        else if("HOT_PICKS".equalsIgnoreCase(menuType))             code = 12;
        else if("FEEDBACK".equalsIgnoreCase(menuType))              code = 13;
        else if("OFFICE_SEARCH".equalsIgnoreCase(menuType))         code = 16;
        else if("AGENT_ONLY_SEARCH".equalsIgnoreCase(menuType))     code = 19;
        else if("OFFICE_ONLY_SEARCH".equalsIgnoreCase(menuType))    code = 18;
        else if("BROWSER".equalsIgnoreCase(menuType))               code = 20;
        else if("REBRAND".equalsIgnoreCase(menuType))               code = 21;
        else if("IMMEDIATE_SEARCH".equalsIgnoreCase(menuType))      code = 22;
        else if("WEB_VIEW_NO_HEADER".equalsIgnoreCase(menuType))    code = 23;
        else if("SHARE_APP".equalsIgnoreCase(menuType))             code = 24;
        
        return code;
    }
    
    @Override
    protected void dispatchMenuItem(MenuItem menuItem) {
    	
        // The code picks the branch; 17 returns early, so the state reset below happens only for
        // other codes.
        int code = menuTypeCode(menuItem.getMenuType());
        if(code == 17) {    // Authentication (Pro)
        	String searchType = menuItem.getDataType();
    		DataProvider.extraParams = menuItem.getParameters();
    		if(dataManager2 != null){
    			dataManager2.setApplicationType(searchType);
    		}
         	Intent proAuth = ProjectUtil.createActivityIntent(this, "ProAuthenticate", (Map<String,Object>)null);
    		Analytics.logEvent("01-Pro Login", "Where Used","All Status request- Home Screen");
    		// Request code 1 makes onActivityResult clear the shared menu and reopen the home
    		// screen once login succeeds.
    		startActivityForResult(proAuth, 1);
            return;
        }
        
    	// Every other action starts from a clean search: the item's type and parameters replace
    	// the old ones, and the service's extra params and fields are cleared.
    	String searchType = menuItem.getDataType();
    	DataProvider.extraParams = menuItem.getParameters();
    	if(dataManager2 != null){
    		dataManager2.setApplicationType(searchType);
    		dataManager2.clearExtraParams();
    		dataManager2.clearFields();
    	}
    	
    	// Runs before any search screen opens, whatever the chosen code is.
    	AdvancedSearch.saveTextInputs();
        switch(code) {
        // Favorites
        case 4:
        		openFavorites();
            break;
        
        // GPS search
        case 1:
        // GPS search and hot picks share one path: location must be enabled and a fresh fix
        // available before the address search opens in mode 0 with the stored default view.
        case 12:
             if(!GpsManager.isLocationEnabled(getApplicationContext())){
        			GpsManager.promptEnableGps(this);
        			break;
        	}
        	location = locationProvider.requestLastLocation();
            if(location == null) showErrorDialog(getString(AppResources.Strings.gps_error_text), false);
            else {
                ProjectUtil.openAddressSearchDefault(this,0,ProjectUtil.getSharedInt(this, "default_view_new"));
            }
            break;
        
        // Neighborhood search
        case 15:
        	// Resets the address, saves the zip code, and clears the application type set just
        	// above; the item's own data type still reaches the screen as the searchType argument.
        	NeighborhoodSearch.resetAddress();
        	NeighborhoodSearch.saveZipCode();
        	if (dataManager2 != null)
        		dataManager2.setApplicationType("");
        	ProjectUtil.startActivityWithArgs(this, "com.lorranix.android.search.NeighborhoodSearch","searchType", searchType);
            break;
        
        // Map search
        case 7:
        	String mapperClass = "com.lorranix.android.results.map.SearchResultsMapNew";
        	 if(!GpsManager.isLocationEnabled(getApplicationContext())){
        		GpsManager.promptEnableGps(this);
        		break;
        	}
        	// Map search needs the same enabled-location and fresh-fix checks as GPS search before
        	// the map screen opens with searchtype 1.
        	location = locationProvider.requestLastLocation();
            if(location == null) showErrorDialog(getString(AppResources.Strings.gps_error_text), false);
            else{
            	ProjectUtil.startActivityWithArgs(this, mapperClass,"searchtype",1);
            }
            break;
        
        // Advanced and address search
        case 2:
        case 8:
            // Advanced and address search both open the same screen; its categories are the
            // package name plus the configured template, or "0" when no template is configured.
            AdvancedSearch.resetSearchState();
            List<String> categories = new ArrayList<String>();
            categories.add(getPackageName());
            String template = ProjectUtil.appConfig.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
            if(template == null) template = "0";
            categories.add(template);
            ProjectUtil.startActivityWithCategories(this, "AdvancedSearch", null, null, categories,false);
            break;
            
        // Community search
        case 9:
        	String communitySearchClass = "com.lorranix.android.search.communitySearch";
        	ProjectUtil.startActivityWithArgs(this, communitySearchClass,"searchtype",1);
        	break;

        // Zip Code search
        case 10:
        	String zipClass = "com.lorranix.android.search.ZipSearch";
        	ProjectUtil.startActivityWithArgs(this,zipClass);
            break;  
            
        // Listing number search
        case 11:
        	String listingClass = "com.lorranix.android.search.ListingSearch";
        	ProjectUtil.startActivityWithArgs(this,listingClass);
            break;
            
        // Web view, with or without header
        case 3:
        case 23:
            // A blank or missing URL shows the generic error instead of opening an empty page.
            String url = menuItem.getWebView();
            if(url != null && url.trim().length()>0){
            	Intent intent = new Intent();
            	intent.setClassName(this,ProjectUtil.getWebViewClassName());
            	intent.putExtra("url", url);
            	intent.putExtra("popup","true");
            	intent.putExtra("area", false);
            	// Code 3 shows the web view with its header, and code 23 without it.
            	intent.putExtra("header",(code == 3) ? true : false);
            	// CLEAR_TOP removes any activities above an existing instance of the web view from
            	// the back stack before it is shown.
            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(intent);
            }else{
                showErrorDialog(getString(AppResources.Strings.general_exception_error), false);
            }
            break;

        // Phone
        case 5:
        	ContactInfo contacts = null;
        	// The phone number comes from the brand theme's contact info; if the theme, contact
        	// info or number is missing, nothing happens.
        	BrandTheme theme = DataProvider.getBrandTheme();
        	if(theme != null)contacts = theme.getContactInfo();
        	String phone = null;
        	if(contacts != null)phone = contacts.getPhone();
        	if(phone != null)
        		callPhone(phone);
        	break;

        // Send e-mail
        case 13:
            ProjectUtil.sendSupportEmail((Activity) this,branding);
            break;
            
           //Office Search
        case 16:
        case 18:
        case 19:
        	// Office, office-only and agent-only search share one screen; the mode extra carries
        	// the menu code (16, 18 or 19) to tell them apart.
        	Map<String,Object> args = new HashMap<String,Object>();
        	args.put("mode", code);
        	openOfficeSearch(args);
        	break;
            
        // Browser
        case 20:
        	String webViewURl = menuItem.getWebView();
            // Unlike the web-view case, this opens the URL through a view intent; a blank URL
            // shows the generic error.
            if(webViewURl != null && webViewURl.trim().length()>0){
            	ProjectUtil.openViewIntent(this,webViewURl);
            }else{
                showErrorDialog(getString(AppResources.Strings.general_exception_error), false);
            }
        	break;

        // Rebrand
        case 21:
        	Map<String,Object> extras = new HashMap<String,Object>();
        	// The from extra tells the rebranding screen that it was opened from home.
        	extras.put("from", "From Home");
        	ProjectUtil.startActivityWithExtras(this, "BrandUser", extras, false);
        	break;
        	
        // Immediate search
        case 22:
        	if(!GpsManager.isLocationEnabled(getApplicationContext())){
        		GpsManager.promptEnableGps(this);
        		break;
        	}
        	
        	// Immediate search uses the same location checks as GPS search but opens the address
        	// search in mode 15.
        	location = locationProvider.requestLastLocation();
            if(location == null) showErrorDialog(getString(AppResources.Strings.gps_error_text), false);
            else{
            	 ProjectUtil.openAddressSearchDefault(this,15,ProjectUtil.getSharedInt(this, "default_view_new"));
            }
        	break;	
   					
        // Share app
        case 24:
        	this.showShareAppDialog();
        	break;
            
        // TODO: there are options that don't have implementations yet
        default:
            break;
        }
    }
    
    
    /**
     * Totals saved properties and saved searches, treating a missing response, missing saved data
     * or missing list as 0; for example 2 properties and no search list give 2. openFavorites uses
     * the total to choose between the list screen and the no-saves dialog.
     */
    private int countSavedItems(Response response) {
        SavedData saved = (response != null ? response.getSaveddata() : null);
        List<SavedProperty> pSaved = (saved != null ? saved.getPropertiesList() : null);
        List<SavedSearch> sSavedList = (saved != null ? saved.getSearchList() : null);
        int saveCount = 0 + ((pSaved != null) ? pSaved.size() : 0) + 
                ((sSavedList != null) ? sSavedList.size() : 0) ;
        return saveCount;
    }

    /**
     * The thread empties the queue, downloading each image and attaching the bitmap when the
     * download returns one, and then asks the adapter to redraw once on the UI thread. The refresh
     * has to be posted, because adapter changes must happen on the UI thread.
     */
    private synchronized void startImageLoader(final MenuAdapter adapter) {
        loaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (imageQueue.size() > 0) {
                    Image image = imageQueue.poll();
                    // A failed download leaves the image without a bitmap; the row then shows no
                    // icon, and the image is not queued again because the adapter records the
                    // position as requested.
                    Bitmap icon = DataProvider.downloadBitmap(image.getImageURLWithHeightAndWidth());
                    if (icon != null) image.setImageBitMap(icon);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        loaderThread.start();
    }

    // starts the loader thread only when none is running
    private synchronized void queueImage(MenuAdapter adapter, Image image) {
        // Both branches enqueue; only when no thread is alive is a new one started, so at most one
        // loader runs for work queued under this lock.
        if (loaderThread != null && loaderThread.isAlive()) {
            imageQueue.offer(image);
        } else {
            imageQueue.offer(image);
            startImageLoader(adapter);
        }
    }
    
    protected void callPhone(String phone) {
    	// Shows the shared call dialog with this activity's branding rather than dialling right
    	// away.
    	ProjectUtil.showCallDialog(phone,null,this,branding,"M");
    }
    
	/**
	 * Rows come straight from the menu passed in, in its item order; each item's icon is queued
	 * for download once, and the row is redrawn after the loader finishes.
	 */
	class MenuAdapter extends BaseAdapter {
        private MenuListNew activity;
        private Menu menu;
        /**
         * Positions whose icon has already been queued, so redrawing a row does not download its
         * icon again.
         */
        private Set<Integer> requestedImages = null;

        public MenuAdapter(MenuListNew activity, Menu menu) {
            super();
            this.activity = activity;
            this.menu = menu;
            requestedImages = new HashSet<Integer> ();
        }

        public int getCount() {
            // Fails if the menu is null; loadMainMenu returns early before building an adapter
            // when no menu could be found.
            return menu.getMenuItems().size();
        }

        public Object getItem(int i) {
            return menu.getMenuItems().get(i);
        }

        public long getItemId(int i) {
            // The position is used as the id, since menu items carry no id of their own.
            return i;
        }
        
        /**
         * A fresh row is built on every call: the icon on the left and the name filling the rest,
         * with the MenuItem stored as the row's tag for onItemClick.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	if (activity.typeface == null) {
        	    //customize the typeface
        		activity.typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/mainmenu_font.otf");
        	}
        	
        	LinearLayout li =new LinearLayout(activity);
        	TextView textView = new TextView(activity);
        	ImageView imgView = new ImageView(activity);
        	

        	li.setGravity(Gravity.CENTER_VERTICAL);
        	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER_VERTICAL);
        	imgView.setLayoutParams(params);
    		imgView.setPadding(10, 0, 0, 0);
        	
            MenuItem item = (MenuItem) menu.getMenuItems().get(position);
            textView.setText(item.getName());
            MenuImage icon = (item != null) ? item.getImage() : null;
            // Queued only the first time this position is drawn; later calls just show the bitmap
            // if the loader has set it.
            if(!requestedImages.contains(position) && icon != null) {
                requestedImages.add(position);
            	queueImage(this, icon);
            }

            if (icon != null && icon.getImageBitMap() != null) imgView.setImageBitmap(icon.getImageBitMap());
            li.setBackgroundColor(DataProvider.getBrandTheme().getPrimaryColor());
            // A weight of 16 gives the text the width the icon does not use.
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,16));		
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setPadding(10, 11, 0,11);
            textView.setTextSize(menuTextSize);
        	// The custom font is applied only when the platform's SDK level is above 3.
        	if(activity.typeface != null && Integer.parseInt(Build.VERSION.SDK) > 3){
        		textView.setTypeface(activity.typeface);
        	}
        	
        	textView.setTextColor(DataProvider.getBrandTheme().getTextColor());
        	// Group headers get smaller, bold, bottom-aligned text in the brand's menu colours.
        	// replace turns "#RRGGBB" into "#70RRGGBB", so for example "#FFFFFF" becomes
        	// "#70FFFFFF", white at alpha 0x70.
        	if("MENU_GROUP".equalsIgnoreCase(item.getMenuType())){
        		textView.setClickable(false);
        		textView.setFocusable(false);
        		textView.setFocusableInTouchMode(false);
        		textView.setTextSize(18);
        		if (DataProvider.getBrandTheme().getBranding() != null) {
        			textView.setTextColor(Color.parseColor(DataProvider.getBrandTheme().getBranding().getMenuTextColor().replace("#", "#70")));
        			textView.setBackgroundColor(Color.parseColor(DataProvider.getBrandTheme().getBranding().getMenuBackgroundColor()));
        		}
        		textView.setPadding(10, 0, 0, 0);
        		textView.setGravity(Gravity.BOTTOM);
        		textView.setTypeface(Typeface.DEFAULT_BOLD);
        		
        	}
        	li.addView(imgView);
        	li.addView(textView);
        	// onItemClick reads the item back from this tag rather than from the adapter position.
        	li.setTag(item);
            return li;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only logs; no caches are released here.
        Logger.log("LOW MEMORY CALLED");
    }
    
    private void showShareAppDialog() {
        final List<String> shareOptions = new ArrayList<String>();
        // The text message option is listed only when this check passes; the four labels must
        // match the strings shareVia compares against.
        boolean displaySms = ProjectUtil.isLocationReady(getApplicationContext());
        shareOptions.add("Facebook");
        shareOptions.add("Twitter");
        if(displaySms)shareOptions.add("Text Message");
        shareOptions.add("Email");
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
        builder.setTitle("Share This App");
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton("Cancel", null);
        // The dialog closes first, and then the chosen label is handed to shareVia.
        builder.setItems(shareOptions.toArray(new String[0]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.cancel();
            	String shareChannel = shareOptions.get(which);
            	shareVia(shareChannel);
            }
           
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void shareByText(final Share share) {
    	// Nothing is sent when the share, or its message, is missing or empty.
    	String message = (share != null ? share.getMessage() : null);
        if(message != null && message.length() >0){
        	ProjectUtil.sendSmsWithoutRecipient(this,message);
        }
    }
    
    private void shareByEmail(final Email email) {
    	if (email != null) {
            final Intent emailIntent = new Intent(
                    android.content.Intent.ACTION_SEND);
            // Address, body and subject come from the server's email object; nothing happens when
            // it is null.
            emailIntent.setType("application/octet-stream");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,email.getTo());
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,email.getBody());
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                    email.getSubject());
            ProjectUtil.startEmailChooser(this,emailIntent,false);
        }
    }
    
    private void shareByTwitter(final Share share) {
    	// A missing share or empty message skips the share.
    	String message = (share != null ? share.getMessage() : null);
        if(message != null && message.length() >0){
        	ProjectUtil.shareOnTwitter(this,message);
        }
    }
    
    private void shareByFacebook(final Share share) {
    	// Facebook also gets the share URL along with the message.
    	String message = (share != null ? share.getMessage() : null);
        if(message != null && message.length() >0){
        	ProjectUtil.shareOnFacebook(this,message,share.getUrl());
        }
    }
    
	/**
	 * The GUID is read before the SplashSearch is built and captured for runSearch; the email and
	 * share fields carry the server reply from runSearch to onSearchSuccess.
	 */
	private void shareVia(final String type){
		final String guid = ProjectUtil.getGuid(this);
    	new SplashSearch(this, 1, getString(AppResources.Strings.loading), false) {
    		Email email = null;
    		Share share = null;
		    @Override
		    protected void onSearchSuccess() {
		    	// If the reply has neither an email nor a share, the service's error message is
		    	// shown, and no channel is used.
		    	if(email == null && share == null){
		    		ProjectUtil.showErrorAlertFinish(SearchService.getErrorMessage(), MenuListNew.this,false);
		    		return;
		    	}
		    	if("Text Message".equals(type)){
		    		Analytics.logEvent("01- Share App", "Share", "Text Message");
		    		shareByText(share);
		    	}else if("Email".equals(type)){
		    		Analytics.logEvent("01- Share App", "Share", "Email");
		    		shareByEmail(email);
		    	}
		    	else if("Facebook".equals(type)){
		    		Analytics.logEvent("01- Share App", "Share", "Facebook");
		    		shareByFacebook(share);
		    	}
		    	else if("Twitter".equals(type)){
		    		Analytics.logEvent("01- Share App", "Share", "Twitter");
		    		shareByTwitter(share);
		    	}
		    }
		    @Override
		    protected void runSearch() {
		    	// Maps the chosen label to a one-letter channel code; an unrecognised label keeps
		    	// the empty code.
		    	String code = "";
		    	if("Text Message".equals(type)){
		    		code = "T";
		    	}else if("Email".equals(type)){
		    		code = "E";
		    	}
		    	else if("Facebook".equals(type)){
		    		code = "F";
		    	}
		    	else if("Twitter".equals(type)){
		    		code = "W";
		    	}
		    	// One request returns both forms, and onSearchSuccess picks the one that matches
		    	// the chosen channel.
		    	Response response=dataManager2.shareApp(guid,code);
		    	email = (response != null ? response.getEmail() : null);
		    	share = (response != null ? response.getShare() : null);
		    }
		}.startSearch();
    }
	
    private void openFavorites(){
    	// Fetches all saved favorites, then opens the list only when at least one saved property
    	// or search exists.
    	new SplashSearch(this, 1, getString(AppResources.Strings.fetch_fav), false) {
    		Response response = null;
		    @Override
		    protected void onSearchSuccess() {
		    	int count = countSavedItems(response);
				if(count < 1){
					showErrorDialog(getString(AppResources.Strings.no_saves_error),false);
					
				}else{
					// The response is passed through the app cache, not the intent; the target
					// screen gets only the cache key under "chacheParam".
					AppCache appCache = AppCache.getInstance();
            		appCache.put("favResults",response);
            		Map<String,Object> extras = new HashMap<String,Object>();
            		extras.put("chacheParam", "favResults");
            		Intent intent = ProjectUtil.createActivityIntent(MenuListNew.this, "SavedSearchList",extras);
        			startActivity(intent);				
				}
		    }
		    @Override
		    protected void runSearch() {
		    	response = dataManager2.getSavedFavoritesAll();
		    }
		}.startSearch();
    }
    
    private void openOfficeSearch(final Map<String,Object> extras){
    	// Loads the office and agent search settings before that screen opens; the mode extra from
    	// dispatchMenuItem is already in extras.
    	new SplashSearch(this, 1, getString(AppResources.Strings.retreving_search_settings), false) {
    		Response response = null;
		    @Override
		    protected void onSearchSuccess() {
		    	if(response != null){
		    		// An error response still opens the screen, but without the cached settings
		    		// key; only a null response shows the server-issue dialog.
		    		if(response.getError() == null){
		    			AppCache appCache = AppCache.getInstance();
                		appCache.put("officeagentScreenXML", response);
                		extras.put("chacheParam", "officeagentScreenXML");
		    		}
		    		ProjectUtil.startActivityWithExtras(MenuListNew.this, "OfficeAgentSearch",extras , false);
		    	}else{
		    		showErrorDialog(getString(AppResources.Strings.server_issue), false);
		    	}
		    }
		    @Override
		    protected void runSearch() {
		    	String  guid = ProjectUtil.getGuid(MenuListNew.this);
		    	int appId = ProjectUtil.getSignatureAppId(MenuListNew.this);
		    	// Uses the device GUID and the app id taken from the signature.
		    	response = dataManager2.officeAgentRefine(guid, appId);
		    }
		}.startSearch();
    }
    
    class DeveloperTapListener implements View.OnTouchListener {
    	
    	/**
    	 * Counts presses for the life of the activity and is never reset, so the 10th, 20th, 30th
    	 * tap and so on each open the dialog.
    	 */
    	int tapCount = 0;
    	@Override
        public boolean onTouch(View view, MotionEvent event) {
            // every tenth tap on the header asks for the developer password
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
            	tapCount++;
            	if((tapCount % 10) == 0){
            		AlertDialog.Builder builder = new AlertDialog.Builder(MenuListNew.this).setCancelable(false);
                    builder.setTitle("Developer Access");
                    final EditText passWord = new EditText(MenuListNew.this);
                    passWord.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passWord.setHint("Password");
                    builder.setView(passWord);
                    builder.setNeutralButton("Enter", new DialogInterface.OnClickListener() {
                    	public void onClick(DialogInterface dialog, int id) {
                    		// The text is trimmed and compared without regard to case; a mismatch
                    		// just closes the dialog.
                    		String passText = ProjectUtil.getTrimmedText(passWord);
                    		dialog.cancel();
                    		if(passText.equalsIgnoreCase(getString(AppResources.Strings.devPassword))){
                    			ProjectUtil.startActivityWithArgs(MenuListNew.this, "com.lorranix.android.DevHackActivity");
                    		}
                    	}
		        	});
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        		{
                            		dialog.cancel();
                            	}
            		});
                    builder.show();
            	}
            }
            // Returning false leaves the touch unconsumed, so the header still handles it
            // normally.
            return false;
        }
    }
    
	@Override
	public void onRestart() {
		super.onRestart();
	}
    
	@Override
    public void onStart() { 
        super.onStart(); 
        // A session that resumes within 30 minutes (30 × 60 × 1000 ms) continues the same
        // analytics session.
        new FlurryAgent.Builder().withContinueSessionMillis(30 * 60 * 1000).build(this, getString(AppResources.Strings.flurry_key));
        FlurryAgent.onStartSession(this);
        if(dataManager2 != null){
        	// The brand theme is refreshed only when a search service instance was found, which
        	// loadMainMenu sets up.
        	branding = SearchService.getBrandTheme();
        }
    }
    
	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so onLocationChanged runs only while the
		// activity is in the foreground.
		locationProvider.setListener(this);
	    locationProvider.startLocationUpdates();
	}
	 
	@Override
	protected void applyHeaderBranding(){
        // The touch listener is attached before the null check, so a missing header bar would fail
        // on this call.
        ViewGroup header = (ViewGroup) findViewById(AppResources.Ids.HeaderBar);
        header.setOnTouchListener(touchListener);
		if(header != null){
            branding = SearchService.getBrandTheme();
			if(branding != null){
				header.setBackgroundColor(branding.getHeaderColor());
				// The header image is always the bundled login header drawable; only the header
				// colour comes from the brand.
				BitmapDrawable headerImage = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), AppResources.Drawables.login_header));
            	if(headerImage  != null){
					((ImageView)header.findViewById(AppResources.Ids.headerimage)).setImageDrawable(headerImage);
				}
	        }
        }
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a successful result from the login started in dispatchMenuItem counts; clearing the
        // shared menu makes the reopened home screen read a fresh menu from the new response.
        if(resultCode == RESULT_OK && requestCode == 1) {
        	currentMenu2 = null;
            ProjectUtil.openHomeActivity(this);
            finish();
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		// The third argument sets the order, so Settings (order 1) is listed before Exit (order
		// 2); the ids 1 and 2 are the ones onOptionsItemSelected checks.
		menu.add(0, 1, 2, "Exit").setIcon(AppResources.Drawables.exit);
		menu.add(0, 2, 1, "Settings").setIcon(AppResources.Drawables.settings);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
		// Clearing the shared menu makes the next home screen build its menu from the server
		// response again.
		currentMenu2 = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				// Exit goes through onDestroy, which finishes the activity and clears the shared
				// menu.
				onDestroy();
				return true;
			case 2:
		            Intent intent = new Intent();
					intent.setClassName(this,"com.lorranix.android.login.SettingsActivity");
					startActivity(intent);
				return true;
		}
		return false;
	}
	
	@Override
	 public void onPause() {
		 super.onPause();
		 // Stops updates and drops this activity as the listener, so nothing calls back into it
		 // while it is paused.
		 locationProvider.stopLocationUpdates();
		 locationProvider.setListener((LocationListener) null);
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View convertView, int position, long viewId) {
		
		// Uses the item stored as the row's tag in getView, not the adapter position.
		MenuItem selectedItem = (MenuItem)convertView.getTag();
		handleMenuItem(selectedItem);
	}
	
	@Override
	public void onStop() {
	   super.onStop();
	   // Ends the analytics session that onStart began.
	   FlurryAgent.onEndSession(this);
	}
	
}
