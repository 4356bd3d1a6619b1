/*
 * Shows the user's saved properties or saved searches as one list grouped under application-type
 * headers. The PULL_MODE extra chooses which: 0 for properties, 1 for searches. onStart takes the
 * Response from AppCache or fetches it through the session in a SplashSearch, then ensureItems
 * flattens it into the PhotoRef list that SavedListAdapter renders and buildScreen installs.
 * Tapping a row reopens a saved search or loads a property's details, while the context menu
 * deletes an entry, prunes the cached Response and calls refreshList to rebuild. A
 * push-notification receiver is live only between onResume and onPause.
 */
package com.lorranix.android.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorranix.android.BaseActivity;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.PhotoRef;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.Property;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SavedData;
import com.lorranix.android.xml.SavedProperty;
import com.lorranix.android.xml.SavedPropThumbImage;
import com.lorranix.android.xml.SavedSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class C21SavedSearchList extends BaseActivity implements AdapterView.OnItemClickListener {
    private ListView listView;
    /**
     * Flattened rows: a header with position code 2 for each application type, then that type's
     * entries with code 0 (saved property) or 1 (saved search). The adapter, the click handler and
     * the context menu all read it by index.
     */
    private List<PhotoRef> items;
    /**
     * Saved data for this screen; removeItem edits its lists in place so a rebuild reflects
     * deletions without a new fetch.
     */
    private Response response = null;
    /**
     * 0 lists saved properties and 1 saved searches; read from the PULL_MODE extra in onCreate and
     * checked by every build and delete step.
     */
    private int pullMode = 0;
    /**
     * Shared preference value handed to the address search when a saved search is opened; stays -1
     * until onCreate reads it.
     */
    int defaultViewId = -1;

    /**
     * Maps an application type to its group header text; any other value, including null, gives
     * Unknown.
     */
    private String typeLabel(String appType) {
        if ("FOR_SALE".equals(appType))
            return "For Sale";
        if ("FOR_RENT".equals(appType))
            return "For Rent";
        if ("SHOWCASE".equals(appType))
            return "Featured Homes";
        return "Unknown";
    }

    /**
     * Rebuilds only when the list is null or empty, so a non-empty list survives repeated onStart
     * calls; refreshList sets it to null first to force a rebuild.
     */
    private void ensureItems() {
        items = (items == null || items.size() < 1) ? buildItems() : items;
    }

    private void buildScreen() {
        setContentView(AppResources.LayoutIds.saved_list);
        TextView headerView = (TextView) findViewById(AppResources.Ids.infoText);
        String summary = (pullMode == 0) ? "Saved Properties" : "Saved Searches";
        headerView.setText(summary);
        // When the provider returns no theme, every color below falls back to the resource colors.
        defaultBrandTheme = DataProvider.getBrandTheme();
        onLoadingChanged(false);
        RelativeLayout mainScreen = (RelativeLayout) findViewById(AppResources.Ids.mainScreen);
        mainScreen.setBackgroundColor((defaultBrandTheme != null) ? defaultBrandTheme.getPrimaryColor() : getResources()
                .getColor(AppResources.Colors.app_background));
        headerView.setTextColor((defaultBrandTheme != null) ? defaultBrandTheme.getTextColor() : getResources().getColor(
                AppResources.Colors.app_text_color));
        headerView.setBackgroundColor((defaultBrandTheme != null) ? defaultBrandTheme.getPrimaryColor() : getResources()
                .getColor(AppResources.Colors.app_background));
        // With nothing to show, the list view is never set up or registered for the context menu,
        // and only the error message appears.
        if (items == null || items.size() < 1)
            showErrorMessage(getString(AppResources.Strings.no_saves_error), true);
        else {
            listView = (ListView) findViewById(AppResources.Ids.SavedListView);
            listView.setAdapter(new SavedListAdapter());
            listView.setOnItemClickListener(this);
            listView.setCacheColorHint(0); // color.transparent
            int color = getResources().getColor(AppResources.Colors.app_background);
            if (defaultBrandTheme != null) {
                BrandingInfo brandInfo = defaultBrandTheme.getBranding();
                // A menu background color from the branding overrides the app background;
                // Color.parseColor throws IllegalArgumentException if the string is not a
                // recognised color.
                String menuBackColor = (brandInfo != null) ? brandInfo.getMenuBackgroundColor() : null;
                if (menuBackColor != null) {
                    color = Color.parseColor(menuBackColor);
                }
            }
            listView.setBackgroundColor(color);
            // A long press on any row goes to onCreateContextMenu, which ignores header rows.
            registerForContextMenu(listView);
        }
    }

    /**
     * Groups entries by application type in a HashMap, then emits each group as a header followed
     * by its entries. Group order follows HashMap iteration, not a sort, while entries keep their
     * order from the Response. Only one of the two lists is read, depending on pullMode. Example:
     * in mode 0, properties of types FOR_SALE, FOR_RENT, FOR_SALE give two headers and three
     * property rows, five items. Requires response to be non-null.
     */
    private List<PhotoRef> buildItems() {
        List<PhotoRef> items = new ArrayList<PhotoRef>();
        SavedData savedData = response.getSaveddata();
        List<SavedProperty> props = (savedData != null) ? savedData.getPropertiesList() : null;
        List<SavedSearch> searches = (savedData != null) ? savedData.getSearchList() : null;
        Map<String, List> applicationMap = new HashMap<String, List>();
        Iterator searchIterator = null;

        searchIterator = (searches != null && searches.size() > 0) ? searches.iterator() : null;
        List appApplications = null;
        if (searchIterator != null && pullMode == 1) {
            while (searchIterator.hasNext()) {
                SavedSearch sp = (SavedSearch) searchIterator.next();
                String applicationType = sp.getApplicationType();
                // Reuses the group list when the type was seen before; the put that follows is
                // harmless for an existing key and needed for a new one.
                if ((appApplications = applicationMap.get(applicationType)) == null) {
                    appApplications = new ArrayList();
                }
                appApplications.add(sp);
                applicationMap.put(applicationType, appApplications);
            }
        }
        searchIterator = (props != null && props.size() > 0) ? props.iterator() : null;
        if (searchIterator != null && pullMode == 0) {
            while (searchIterator.hasNext()) {
                SavedProperty sp = (SavedProperty) searchIterator.next();
                String applicationType = sp.getApplicationType();
                if ((appApplications = applicationMap.get(applicationType)) == null) {
                    appApplications = new ArrayList();
                }
                appApplications.add(sp);
                applicationMap.put(applicationType, appApplications);
            }
        }
        if (!applicationMap.isEmpty()) {
            Set<Map.Entry<String, List>> entrySet = applicationMap.entrySet();
            PhotoRef ref;
            List values;
            String key;
            for (Map.Entry<String, List> entrySetItem : entrySet) {
                key = (String) entrySetItem.getKey();
                values = (List) entrySetItem.getValue();
                // The header keeps the raw type as its third argument and the display label as its
                // first.
                ref = (new PhotoRef(typeLabel(key), 2, key));
                items.add(ref);
                for (Object value : values) {
                    if (pullMode == 0) {
                        SavedProperty savedProperty = (SavedProperty) value;
                        // Property rows keep the thumbnail and the property id as caption;
                        // onItemClick uses that caption as the listing URL.
                        ref = new PhotoRef(savedProperty.getName(), 0, savedProperty.getApplicationType());
                        ref.setThumbnail(savedProperty.getImage());
                        Property p = savedProperty.getProp();
                        ref.setCaption((p != null) ? p.getPropId() : null);
                    } else {
                        SavedSearch saved = (SavedSearch) value;
                        // Search rows hold only the name and type; opening one hands the name to
                        // the session.
                        ref = new PhotoRef(saved.getName(), 1, saved.getApplicationType());
                    }
                    items.add(ref);
                }
            }
        }
        return items;
    }

    /**
     * Reads the activity's items list directly, so that list must be replaced or rebuilt before
     * the list view redraws.
     */
    public class SavedListAdapter extends BaseAdapter {
        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a fresh row on every call and does not reuse convertView. Non-header rows get an
         * 80 by 80 pixel icon at child index 0 and the text at index 1, which onCreateContextMenu
         * relies on. Headers have only the text, at 20sp against 15sp for entries. The PhotoRef is
         * stored as the row tag for the click and menu handlers.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            PhotoRef thumbAdress = items.get(position);
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            String addrText = thumbAdress.getUrl();
            ImageView imageView = new ImageView(parent.getContext());
            LinearLayout.LayoutParams layLayout = new LinearLayout.LayoutParams(80, 80);
            if (thumbAdress.getPosition() != 2) {
                SavedPropThumbImage icon = (thumbAdress != null) ? thumbAdress.getThumbnail() : null;
                // Property rows show the no-photo icon and search rows the saved-search icon.
                int imageId = (thumbAdress.getPosition() == 0) ? AppResources.Drawables.saved_prop_no_icon : AppResources.Drawables.savedsearch;
                imageView.setImageResource(imageId);
                row.addView(imageView, layLayout);
            }
            row.setBackgroundColor((defaultBrandTheme != null) ? defaultBrandTheme.getPrimaryColor() : getResources().getColor(
                    AppResources.Colors.app_background));
            LinearLayout.LayoutParams layLayout2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            TextView textView = new TextView(parent.getContext());
            textView.setText(addrText);
            textView.setTextColor((defaultBrandTheme != null) ? defaultBrandTheme.getTextColor() : getResources().getColor(
                    AppResources.Colors.app_text_color));
            textView.setPadding(15, 11, 0, 11);
            int fontSize = (thumbAdress.getPosition() != 2) ? 15 : 20;
            textView.setTextSize(fontSize);
            row.addView(textView, layLayout2);
            row.setTag(thumbAdress);
            return row;
        }
    }

    /**
     * Dispatches on the row's position code; header rows (code 2) match neither branch and do
     * nothing.
     */
    public void onItemClick(AdapterView<?> parentView, View clickedView, int position, long id) {
        final PhotoRef parent = (PhotoRef) clickedView.getTag();
        String message = "Retrieveing details...";
        if (parent.getPosition() == 1) {
            // A saved search is replayed by putting its name (getUrl) and type (getTitle) into the
            // session, then opening the address search with the stored default view.
            session.setSavedSearchName(parent.getUrl());
            session.setApplicationType(parent.getTitle());
            ProjectUtil.openAddressSearchDefault(C21SavedSearchList.this, 7, defaultViewId);
        } else if (parent.getPosition() == 0) {
            // Property details load behind the splash screen, and fetchDetails opens the result
            // screen only after a successful load.
            final Listing listing = new Listing(false);
            listing.setListingUrl(parent.getCaption());
            session.setApplicationType(parent.getTitle());
            final SplashSearch refreshPage = new SplashSearch(C21SavedSearchList.this, 1, message) {
                @Override
                protected void runSearch() {
                    listing.loadDetails();
                }

                @Override
                protected void onSearchSuccess() {
                    fetchDetails(listing);
                }
            };
            refreshPage.startSearch();
        }
    }

    /**
     * Wraps the single loaded listing in a new SearchPage and opens the search result screen on it
     * at index 0.
     */
    protected void fetchDetails(final Listing listing) {
        SearchPage sp = new SearchPage();
        sp.reset(1, 1, 7, 1);
        sp.appendChild(listing);
        ProjectUtil.openSearchResult(this, sp, 0);
    }

    private void unregisterNotifications() {
        Log.i("NotificationService", "Un Registering Receiver");
        unregisterReceiver(notificationReceiver);
    }

    private void registerNotifications() {
        Log.i("NotificationService", "Registering Receiver");
        // Listens for C2DM message and registration broadcasts carrying this package's category.
        // Priority 10 ranks this receiver ahead of lower-priority receivers of the ordered
        // broadcast, so abortBroadcast can stop them.
        IntentFilter intentFilter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
        intentFilter.addAction("com.google.android.c2dm.intent.REGISTRATION");
        intentFilter.addCategory(getPackageName());
        intentFilter.setPriority(10);
        registerReceiver(notificationReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause so the receiver is registered only while this screen is in the
        // foreground; unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        registerNotifications();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterNotifications();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Child index 1 is the text view only for non-header rows; header rows return before it is
        // used.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        LinearLayout linear = (LinearLayout) info.targetView;
        TextView title = (TextView) linear.getChildAt(1);
        PhotoRef adBox = (PhotoRef) info.targetView.getTag();
        if (adBox.getPosition() == 2) {
            return;
        }
        menu.setHeaderTitle(title.getText());
        String[] menuItems = new String[] { getString(AppResources.Strings.delete) };
        for (int i = 0; i < menuItems.length; ++i) {
            // Item ids start at 10, and their order follows the array index.
            menu.add(0, i + 10, i, menuItems[i]);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Calls session.deleteSaved in the background before any dialog appears, then shows the
        // returned message. The dialog's button only updates the local copy and redraws. The entry
        // is taken from items by menu position, which matches because the adapter maps positions
        // one to one.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final SplashSearch refreshPage = new SplashSearch(this, 1, "Deleting...") {
            final PhotoRef selected = items.get(info.position);
            String message = null;

            @Override
            protected void runSearch() {
                message = session.deleteSaved(selected);
            }

            @Override
            protected void onSearchSuccess() {
                DialogInterface.OnClickListener yesClick = new DialogInterface.OnClickListener() {
                    // Removes the first entry in the active list whose name equals the row text,
                    // so only one of several same-named entries goes. The break right after remove
                    // stops the iterator from advancing over the changed list, which would throw
                    // ConcurrentModificationException.
                    private void removeItem(final PhotoRef selected) {
                        final List<SavedProperty> propertiesList;
                        final List<SavedSearch> savedSearches;
                        final SavedData savedData = response.getSaveddata();
                        propertiesList = (savedData != null) ? savedData.getPropertiesList() : null;
                        savedSearches = (savedData != null) ? savedData.getSearchList() : null;
                        if (pullMode == 1) {
                            Iterator iter = savedSearches != null && savedSearches.size() > 0 ? savedSearches.iterator() : null;
                            if (iter != null) {
                                while (iter.hasNext()) {
                                    SavedSearch ss = (SavedSearch) iter.next();
                                    if (ss.getName().equals(selected.getUrl())) {
                                        savedSearches.remove(ss);
                                        break;
                                    }
                                }
                            }
                        } else {
                            Iterator iter = propertiesList != null && propertiesList.size() > 0 ? propertiesList.iterator() : null;
                            if (iter != null) {
                                while (iter.hasNext()) {
                                    SavedProperty sp = (SavedProperty) iter.next();
                                    if (sp.getName().equals(selected.getUrl())) {
                                        propertiesList.remove(sp);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    public void onClick(DialogInterface dialog, int which) {
                        removeItem(selected);
                        refreshList();
                    }
                };
                showDialog("Conformation", message, yesClick);
            }
        };
        refreshPage.startSearch();
        return true;
    }

    /**
     * runSearch rebuilds items from the pruned Response. onSearchSuccess builds a second list only
     * to test it for emptiness: if nothing remains it shows a no-more message, otherwise it
     * redraws with buildScreen.
     */
    public void refreshList() {
        new SplashSearch(this, 1, "Refreshing...") {
            @Override
            protected void runSearch() {
                items = null;
                ensureItems();
            }

            @Override
            protected void onSearchSuccess() {
                List<PhotoRef> results = buildItems();
                if (results == null || results.size() < 1) {
                    String message = (pullMode == 0) ? "Properties." : "Searches.";
                    message = "There are no more " + message;
                    showErrorMessage(message, true);
                    return;
                }
                buildScreen();
            }
        }.startSearch();
    }

    /* Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra defaults to 0, the saved properties view.
        pullMode = intent.getIntExtra("PULL_MODE", 0);
        defaultViewId = ProjectUtil.getSharedInt((Context) this, "default_view_new");
    }

    @Override
    public void onStart() {
        super.onStart();
        String chacheKey = getIntent().getStringExtra("chacheParam");
        // A Response cached under the intent's key skips the network fetch.
        response = (Response) AppCache.getInstance().get(chacheKey);
        final SplashSearch refreshPage = new SplashSearch(this) {
            @Override
            protected void runSearch() {
                session.setApplicationType("ALL");
                // The fetch asks for all application types, with P or S chosen by pullMode.
                response = session.getSavedFavorites((pullMode == 0) ? "P" : "S");
            }

            @Override
            protected void onSearchSuccess() {
                ensureItems();
                buildScreen();
            }
        };
        if (response == null) {
            refreshPage.setSplashText((String) getResources().getText(AppResources.Strings.splash_text));
            refreshPage.startSearch();
        } else {
            // Cached data is rendered at once on the calling thread, with no splash.
            refreshPage.onSearchSuccess();
        }
    }

    /**
     * Logs every extra and shows a non-empty message extra as an alert that finishes the screen.
     * For any non-null intent it aborts the broadcast, so lower-priority receivers do not get it.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                String pushText = bundle.getString("message");
                Set<String> keys = bundle.keySet();
                for (String key : keys) {
                    Log.i("NotificationService", "App reveiver:" + key + "=" + bundle.getString(key) + "\n");
                }
                if (pushText != null && pushText.length() > 0) {
                    ProjectUtil.showAlertAndFinish(pushText, "Notification", C21SavedSearchList.this, false);
                }
                abortBroadcast();
            }
        }
    };
}
