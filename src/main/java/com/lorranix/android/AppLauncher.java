/*
 * Runs the app's launch screen: it shows the splash layout, records the screen size in shared
 * static fields, and then follows a chain of callbacks in which each step starts the next. The
 * chain runs from initialize, to a location permission request, to collectDeviceIdentity for phone
 * and e-mail, to the install referrer lookup, and then to checkStartupState. checkStartupState
 * chooses among login, registration and fetching a new guid. Login and registration each run a
 * SplashSearch that calls the server up to three times, cache the returned splash colour and image
 * URL, and then open the home screen. The fields guid, phone, email, referrer and queryParams are
 * filled along the way and read by later steps, so the steps rely on this order.
 */
package com.lorranix.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import me.leolin.shortcutbadger.ShortcutBadger;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.api.SplashCache;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.GpsManager;
import com.lorranix.android.util.LocationListener;
import com.lorranix.android.util.PermissionHelper;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingManager;
import com.lorranix.android.xml.AppConfig;
import com.lorranix.android.xml.Authenticate;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Also a LocationListener, but its only listener method is empty.
 */
public class AppLauncher extends AppActivity implements LocationListener {

    protected static final String TAG = "AppLauncher";
	/**
	 * Reused from SearchService.getInstanceOrNull() when one already exists; otherwise it is
	 * created in initialize.
	 */
	private SearchService serverClient;
	/**
	 * Created only when location permission is granted, and stays null otherwise.
	 */
	private GpsManager locationTracker;
	/**
	 * Set once in initialize and sent with every guid, login and registration call.
	 */
	private String deviceId, appKey;
	/**
	 * These start null and are filled by collectDeviceIdentity, checkStartupState and fetchGuid
	 * before the server calls read them.
	 */
	private String guid, phone, email;
	/**
	 * Parsed from the URL-decoded query of the launch intent's data URI; its "type" entry and its
	 * re-encoded form steer rebranding in performLogin.
	 */
	private Map<String, String> queryParams;
	/**
	 * Created in initialize; onRequestPermissionsResult needs it to be non-null to deliver
	 * results.
	 */
	PermissionHelper permissionHelper;
    /**
     * Set only when the referrer service answers OK, and null otherwise.
     */
    String referrer;

    /**
     * Sets DataProvider.cachedValue as soon as the activity object is constructed, before onCreate
     * runs.
     */
    public AppLauncher() {
        DataProvider.cachedValue = "STARTING";
    }

    private void logNotificationExtras(Intent intent) {

        // Clears the launcher badge on every call, whether or not the intent has extras.
        ShortcutBadger.applyCount(getApplicationContext(), 0);

        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            // Each intent that carries extras counts as one handled notification, so the stored
            // count drops by one; for example, 3 becomes 2.
            int numNoti = ProjectUtil.getSharedInt(getApplicationContext(), "notificationcount");
            ProjectUtil.putSharedInt(getApplicationContext(), "notificationcount", numNoti - 1);
            Set<String> keys = extras.keySet();
            // Logs every extra as key=value.
            for (String key : keys) {
                Log.i("NotificationService", key + "=" + extras.get(key) + "\n");
            }
        }

    }

    /**
     * Sets up the splash screen, client, query parameters and screen metrics, then starts the
     * permission chain that leads to collectDeviceIdentity.
     */
    private void initialize() {

        // requestWindowFeature must come before setContentView, because Android rejects window
        // features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.LayoutIds.splash);

        //GUID & HEADERS
        deviceId = ProjectUtil.getEmptyValue(this);
        appKey = ProjectUtil.getAppVersionName(this);
        // Reuses an existing SearchService when one is present and only creates a new one below
        // when none exists.
        serverClient = SearchService.getInstanceOrNull();
        permissionHelper = new PermissionHelper();

        if (serverClient == null) {
            serverClient = SearchService.getInstance(getApplicationContext());
        }

        // A launch without a data URI passes null to the parser.
        Uri data = getIntent().getData();
        queryParams = ProjectUtil.parseQueryParams(data != null ? Uri.decode(data.getQuery()) : null);

        // The screen size must be known before the splash URLs and the login calls read
        // ProjectUtil.screenWidth and screenHeight.
        initScreenMetrics();

        logNotificationExtras(getIntent());


        // Location is requested first, but both answers continue to collectDeviceIdentity, so
        // location is optional.
        List<PermissionHelper.PermissionRequest> permissions = new ArrayList<>();
        permissions.add(new PermissionHelper.PermissionRequest(
                getString(AppResources.Strings.location_per_title),
                Manifest.permission.ACCESS_FINE_LOCATION,
                null));
        // Results come back through onRequestPermissionsResult, which hands them to
        // permissionHelper so that one of these callbacks runs.
        permissionHelper.start(this, permissions, 102, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                collectDeviceIdentity();
                // The tracker uses the application's shared location client and is created after
                // the identity step has already been triggered.
                locationTracker = new GpsManager(((AppApplication)getApplication()).locationClient);
                locationTracker.requestLastLocation();
            }

            @Override
            public void onDenied() {
                collectDeviceIdentity();
            }
        });
    }

    /**
     * Thin wrapper over hasActiveConnection.
     */
    private boolean isNetworkAvailable() {
        return hasActiveConnection();
    }

    /**
     * Connects to the Play install referrer service. For each setup result it closes the
     * connection if it is still ready and then calls checkStartupState, so startup continues
     * whether or not a referrer was read.
     */
    private void checkInstallReferrer() {

        InstallReferrerClient client = InstallReferrerClient.newBuilder(this).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {

                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        try {
                            ReferrerDetails response = client.getInstallReferrer();
                            // Only this OK path sets referrer; fetchGuid sends it, and
                            // performLogin falls back to it when no other broker text exists.
                            referrer = response.getInstallReferrer();
                            Log.i(TAG, "referrer:" + referrer);
                        }catch(RemoteException e)
                        {
                            // A RemoteException leaves referrer null, and the finally block still
                            // moves startup forward.
                            e.printStackTrace();

                        }finally {
                            if(client.isReady())
                            {
                                client.endConnection();
                            }
                            checkStartupState();
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        try {
                            Log.i(TAG, "referrer: NOT SPORTED");
                            // Stores ref_read_complete as true when the feature is unsupported,
                            // and as false below when the service is unavailable.
                            ProjectUtil.putSharedBoolean(AppLauncher.this, "ref_read_complete", true);
                        }finally {
                            if(client.isReady())
                            {
                                client.endConnection();
                            }
                            checkStartupState();
                        }
                        break;

                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection could not be established.
                        try {
                            Log.i(TAG, "referrer: UNAVAILABLE");
                            ProjectUtil.putSharedBoolean(AppLauncher.this, "ref_read_complete", false);
                        }finally {
                            if(client.isReady())
                            {
                                client.endConnection();
                            }
                            checkStartupState();
                        }
                        break;

                    // Any other result code skips logging and just moves startup forward.
                    default:
                        if(client.isReady())
                        {
                            client.endConnection();
                        }
                        checkStartupState();
                        break;
                }
            }

            // Does nothing, so a disconnect does not change the flow.
            @Override
            public void onInstallReferrerServiceDisconnected() {

            }
        });
    }

    /**
     * Chooses the next step from the stored guid and the "terms" flag. A guid with accepted terms
     * goes straight to login, a missing guid asks for storage access to recover one from a file,
     * and a guid without accepted terms registers again.
     */
    private void checkStartupState() {

        // Turns ProjectUtil's static debug flag off before any server call.
        ProjectUtil.debugEnabled = false;
        guid = ProjectUtil.getGuid(this);
        Boolean termsAccepted = ProjectUtil.getSharedBoolean(this, "terms");
        if (guid != null && termsAccepted) {
            performLogin();
            return;
        }
        if (guid == null) {
            // The guid may still exist in the file that fetchGuid writes, and reading that file
            // needs storage permission.
            List<PermissionHelper.PermissionRequest> permissions = new ArrayList<>();
            permissions.add(new PermissionHelper.PermissionRequest(
                    getString(AppResources.Strings.storage_per_title),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    getString(AppResources.Strings.developer_request_file_read_access),
                    null));
            permissionHelper.start(this, permissions, 102, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    // A guid recovered from the file leads to login only if terms were accepted;
                    // otherwise a fresh guid is fetched.
                    guid = ProjectUtil.readGuidFromFile(AppLauncher.this);
                    if(guid != null && termsAccepted){
                        performLogin();
                    } else {
                        fetchGuid();
                    }
                }

                @Override
                public void onDenied() {
                    // Without storage access the old guid can't be read, so a new one is requested
                    // from the server.
                    fetchGuid();
                }
            });
            return;
        }
        // Reached only when a guid exists but terms were not accepted.
        performRegistration();
    }

    /**
     * Runs a SplashSearch that shows the cached splash, optionally rebrands the user, and logs in
     * with up to three attempts. On success it stores the branding and calls proceed.
     */
    private void performLogin() {
        new SplashSearch(this, 0, getString(AppResources.Strings.loading)) {

            // Shared by runSearch, which fills it, and onSearchSuccess, which reads it; null means
            // every attempt failed.
            Response response = null;

            @Override
            protected void showSplash() {
                AppLauncher.this.setContentView(AppResources.LayoutIds.splash);

                // The colour cached by an earlier successful login; when it is absent, the
                // app_background resource colour is used instead.
                String color = ProjectUtil.getEncryptedPref(AppLauncher.this, "splashbg");

                AppLauncher.this.findViewById(AppResources.Ids.splashviewLayout).
                        setBackgroundColor(color != null ? Color.parseColor(color) : AppLauncher.this.getResources().getColor(
                                AppResources.Color2.app_background));

                ((TextView) findViewById(AppResources.Ids.SplashText)).setText(AppLauncher.this.getResources().
                        getString(AppResources.Strings.loading));

                ImageView img = (ImageView) findViewById(AppResources.Ids.SplashView);

                String splashImage = ProjectUtil.getEncryptedPref(AppLauncher.this, "splashimg");
                if (img != null) {
                    // Appends the usable screen area to the cached URL; for example, a 1920-pixel
                    // screen with a 63-pixel status bar and a width of 1080 gives
                    // "&height=1857&width=1080".
                    splashImage = splashImage + "&height=" + (ProjectUtil.screenHeight - ProjectUtil.getStatusBarHeight(getApplicationContext())) + "&width=" + ProjectUtil.screenWidth;
                    Log.i("Image Download - Login:",splashImage);
                    // The first request fills the view with disk caching; the second loads the
                    // same URL as a Bitmap and sets it as the view's drawable when it is ready.
                    Glide.with((Activity) AppLauncher.this).load(splashImage).diskCacheStrategy(DiskCacheStrategy.ALL).into(img);
                    Glide.with((Activity) AppLauncher.this)
                        .asBitmap()
                        .load(splashImage)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                BitmapDrawable drawable  = new BitmapDrawable(getResources(), resource);
                                img.setImageDrawable(drawable);
                            }
                        });
                }

            }

            @Override
            protected void runSearch() {
                Bundle origExtras = getIntent().getExtras();

                StringBuilder contents=null;
                if(origExtras!=null)
                {
                    contents= new StringBuilder();
                    // Drops the browser's own extra so that only the remaining keys form the
                    // string.
                    origExtras.remove("com.android.browser.application_id");
                    // Builds "key=value&" pairs in key-set order; for example, {textcode=A1,
                    // src=mail} becomes "textcode=A1&src=mail&", with a trailing ampersand.
                    for (String key : origExtras.keySet()) {
                        contents.append(key);
                        contents.append("=");
                        contents.append(origExtras.get(key)).append("&");
                    }
                }

                // The default broker text is the query parameters encoded again.
                String textBroker = ProjectUtil.encodeQueryString(queryParams);

                Log.i(TAG, "referrer from intents: " + contents);
                Log.i(TAG, "referrer from non intents: " + textBroker);
                Log.i(TAG, "referrer from install: " + referrer);

                // Intent extras win over query parameters when they mention textcode or bcode in
                // any letter case.
                if(contents!=null && (contents.toString().toLowerCase().contains("textcode")||contents.toString().toLowerCase().contains("bcode"))) {
                    textBroker = contents.toString();
                }

                // The install referrer is used only when neither the query nor the extras gave any
                // text.
                if(textBroker == null && referrer != null) {
                    textBroker = referrer;
                }

                // A "type" query value is a comma list, such as "login,RE_BRAND".
                String paramValue = queryParams != null ? queryParams.get("type") : null;
                String[] params = paramValue != null ? paramValue.split(",") : null;

                if (params != null && params.length > 0) {
                    for (int i = 0; i < params.length; i++) {
                        // Each entry equal to RE_BRAND, ignoring case, makes one rebrand call, so
                        // a repeated entry calls it again; no call happens without broker text.
                        if ("RE_BRAND".equalsIgnoreCase(params[i]) && textBroker != null) {
                            serverClient.rebrandUserWithGuid(textBroker, deviceId, guid, ProjectUtil.getSignatureAppId((Context) null));
                        }
                    }
                } else if(textBroker != null && (textBroker.toLowerCase().contains("textcode")||textBroker.toLowerCase().contains("bcode"))) {
                    // Without a type list, rebranding still happens when the broker text itself
                    // contains textcode or bcode.
                    serverClient.rebrandUserWithGuid(textBroker, deviceId, guid, ProjectUtil.getSignatureAppId((Context) null));
                }

                // up to three attempts
                for (int i = 0; i < 3 && response == null; i++) {
                    Log.i(TAG, "login user:" + (i + 1));
                    // Stops at the first non-null response, so there are at most three calls; for
                    // example, a failure followed by a success makes two calls.
                    response = serverClient.login("Login.action", guid, phone, "", email, appKey, deviceId, ProjectUtil.screenHeight, ProjectUtil.screenWidth);
                }

            }

            @Override
            protected void onSearchSuccess() {
                if (response != null) {
                    Log.i(TAG, "Login Successful.. Going to HomeScreen");

                    BrandingInfo brinfo = (response != null) ? response.getBrinfo() : null;
                    String splashBg = (brinfo != null) ? brinfo.getSplashBackgroundColor() : null;
                    // Only a non-null colour overwrites the cached one, so a response without
                    // branding keeps the last splash colour.
                    if (splashBg != null) {
                        ProjectUtil.putSharedString(AppLauncher.this, "splashbg", splashBg);
                    }

                    com.lorranix.android.xml.LoginSplashImage splash = response.getMainMenu() != null ? response.getMainMenu().getLoginSplashImage() : null;
                    String loginSplashImageUrl = splash != null ? splash.getImageURL() : null;
                    if (loginSplashImageUrl != null) {
                        // Appending the last-modified value makes the stored URL change whenever
                        // that value changes.
                        loginSplashImageUrl = loginSplashImageUrl + "&timestamp=" + splash.getLastModifed();
                        ProjectUtil.putSharedString(AppLauncher.this, "splashimg", loginSplashImageUrl);
                    }

                    // The analytics label is the brand name, or empty when there is no branding.
                    String label = (response.getBrinfo() != null) ? response.getBrinfo().getName() : "";
                    // Both of these events are sent on every successful login.
                    Analytics.trackEvent("01-1st Installs & Upgrade",
                            "App Launch",
                            label);
                    Analytics.trackEvent("01-App Sessions",
                            "App Sessions All Users",
                            label);
                    String securesession = ProjectUtil.getEncryptedPref(AppLauncher.this, "SECURE_SESSION");
                    if(securesession!=null)
                    {
                        // A stored SECURE_SESSION longer than ten characters also sends the "All
                        // Pro Users" session total.
                        if(securesession.length()>10)
                        {
                            Analytics.trackEvent("01-App Sessions",
                                    "App Session Totals -All Pro Users",
                                    label);
                        }
                    }

                    Authenticate authenticate = response.getAuthenticate();
                    // Without an Authenticate block, authenticatedSession keeps its previous
                    // value; otherwise it copies the current jsessionId or is cleared.
                    if(authenticate != null) {
                        if(authenticate.isAuthenticated()) {
                            DataProvider.authenticatedSession = DataProvider.jsessionId;
                        } else {
                            DataProvider.authenticatedSession = null;
                        }
                    }

                    proceed();
                } else {
                    Log.i(TAG, "Login failed.. Check the error log");
                    // Reached when all three attempts returned null.
                    ProjectUtil.showErrorAlertFinish(getString(AppResources.Strings.maintanance_error), AppLauncher.this, true);
                }

            }

        }.startSearch();

    }

    /**
     * Follows the same splash and branding pattern as performLogin, but posts to Register.action
     * without any rebranding step and opens home through launchHome.
     */
    private void performRegistration() {
        new SplashSearch(this, 0, getString(AppResources.Strings.loading)) {

            Response response = null;

            @Override
            protected void showSplash() {
                AppLauncher.this.setContentView(AppResources.LayoutIds.splash);

                String color = ProjectUtil.getEncryptedPref(AppLauncher.this, "splashbg");
                String loginSplashImageUrl = ProjectUtil.getEncryptedPref(AppLauncher.this, "splashimg");

                View layout = AppLauncher.this.findViewById(AppResources.Ids.splashviewLayout);
                // Uses the same fallback to app_background when no splash colour is cached.
                layout.setBackgroundColor(color != null ? Color.parseColor(color) : AppLauncher.this.getResources().
                                getColor(AppResources.Color2.app_background));

                ImageView img = (ImageView) findViewById(AppResources.Ids.SplashView);

                ((TextView) findViewById(AppResources.Ids.SplashText)).setText(AppResources.Strings.loading);
                if(img != null) {
                    // Uses the same size suffix as the login splash: screen height minus status
                    // bar, and screen width.
                    loginSplashImageUrl = loginSplashImageUrl + "&height=" + (ProjectUtil.screenHeight - ProjectUtil.getStatusBarHeight(getApplicationContext())) + "&width=" + ProjectUtil.screenWidth;
                    Log.i("Image Download - Reg:",loginSplashImageUrl);
                    Glide.with((Activity) AppLauncher.this).load(loginSplashImageUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(img);
                    Glide.with((Activity) AppLauncher.this)
                            .asBitmap()
                            .load(loginSplashImageUrl)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    BitmapDrawable drawable  = new BitmapDrawable(getResources(), resource);
                                    img.setImageDrawable(drawable);
                                }
                            });
                }

            }

            @Override
            protected void runSearch() {
                // up to three attempts
                for (int i = 0; i < 3; i++) {
                    // Has the same three-attempt cap as login, written with an explicit break once
                    // a response exists.
                    if (response == null) {
                        Log.i(TAG, "Registering user:" + (i + 1));
                        response = serverClient.login("Register.action", guid, phone, "", email, appKey, deviceId, ProjectUtil.screenHeight, ProjectUtil.screenWidth);
                    } else {
                        break;
                    }
                }
            }

            @Override
            protected void onSearchSuccess() {
                if (response != null) {
                    Log.i(TAG, "Registration Successful.. Going to HomeScreen");
                    BrandingInfo brinfo = (response != null) ? response.getBrinfo() : null;
                    String splashBg = (brinfo != null) ? brinfo.getSplashBackgroundColor() : null;
                    if (splashBg != null) {
                        ProjectUtil.putSharedString(AppLauncher.this, "splashbg", splashBg);
                    }

                    com.lorranix.android.xml.LoginSplashImage splash = response.getMainMenu() != null ? response.getMainMenu().getLoginSplashImage() : null;
                    String loginSplashImageUrl = splash != null ? splash.getImageURL() : null;
                    if (loginSplashImageUrl != null) {
                        loginSplashImageUrl = loginSplashImageUrl + "&timestamp=" + splash.getLastModifed();
                        ProjectUtil.putSharedString(AppLauncher.this, "splashimg", loginSplashImageUrl);
                        // Unlike login, the new splash image is loaded into the view right away,
                        // with the full screen height (the status bar is not subtracted) and the
                        // splash drawable as a placeholder.
                        ImageView img = (ImageView) AppLauncher.this.findViewById(AppResources.Ids.SplashView);
                        Glide.with(AppLauncher.this)
                                .load(loginSplashImageUrl+ "&height=" + ProjectUtil.screenHeight + "&width=" + ProjectUtil.screenWidth)
                                .placeholder(AppResources.Drawables.splash)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(img);
                    }

                    launchHome();
                } else {
                    Log.i(TAG, "Registration failed.. Check the error log");
                    ProjectUtil.showErrorAlertFinish(getString(AppResources.Strings.maintanance_error), AppLauncher.this, true);
                }

            }

        }.startSearch();

    }

    /**
     * Used after registration. It continues to home only when isSessionInvalid() returns true,
     * which happens when DataProvider's status code is null or shorter than two characters; any
     * longer code shows DataProvider's error message instead.
     */
    private void launchHome() {
        if (isSessionInvalid()) {
            // Takes the app config from the last server response, and uses an empty AppConfig when
            // none came back.
            AppConfig appConfig = serverClient.getLastResponse().getAppConfig();
            ProjectUtil.appConfig = appConfig != null ? appConfig : new AppConfig();
            SplashCache.getInstance().updateSplash(this);
            RatingManager.checkAppVersion(this);
            RatingManager.incrementLoginCount(this);

            // Passes the launch intent's data URI on to the home screen.
            ProjectUtil.openHomeScreen(this, true, getIntent().getData());

        }
        else {
            ProjectUtil.showErrorAlertFinish(DataProvider.getErrorMessage(), this, true);
        }
    }

    /**
     * Asks the server for a guid, then stores it and continues to registration; a guid that is
     * missing or too short ends with an error alert.
     */
    private void fetchGuid() {
        new SplashSearch(this, 1, getString(AppResources.Strings.loading)) {

            Response response = null;

            @Override
            protected void onSearchSuccess() {
                // A guid of five characters or fewer counts as a failure; for example, null or "0"
                // ends with the unexpected-error alert.
                if (guid != null && guid.length() > 5) {
                    // Saved to shared preferences first, so checkStartupState finds it on the next
                    // launch even without file access.
                    ProjectUtil.putSharedString(getApplicationContext(), "guid", guid);
                    List<PermissionHelper.PermissionRequest> permissions = new ArrayList<>();
                    permissions.add(new PermissionHelper.PermissionRequest(
                            AppLauncher.this.getString(AppResources.Strings.storage_per_title),
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            AppLauncher.this.getString(AppResources.Strings.developer_request_file_access)));
                    // Registration follows either way; the permission only decides whether the
                    // guid is also written to the file that checkStartupState reads back.
                    permissionHelper.start(AppLauncher.this, permissions, 102, new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            ProjectUtil.writeGuidFile(getApplicationContext(), guid, true);
                            performRegistration();
                        }

                        @Override
                        public void onDenied() {
                            performRegistration();
                        }
                    });
                } else {
                    ProjectUtil.showErrorAlertFinish(getString(AppResources.Strings.unexpected_error), AppLauncher.this,true);
                }
            }

            @Override
            protected void runSearch() {
                // Sends whatever phone, email and referrer have been gathered so far, any of which
                // may be null; guid is null here, or a guid recovered from the file when terms
                // were not accepted.
                response = serverClient.getGuid(phone, guid, email, deviceId, appKey, referrer);
                // Overwrites guid, and leaves it null when no response came back.
                guid = (response != null) ? response.getGuid() : null;
                Log.i(TAG, "GUID:" + guid);
            }

        }.startSearch();
    }

    /**
     * Counts both connected and connecting networks as available, and returns false when there is
     * no active network.
     */
    private boolean hasActiveConnection() {
        ConnectivityManager connManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();

        if (activeNetInfo == null) {
            return false;
        } else {
            NetworkInfo.State state = activeNetInfo.getState();

            return (
                    state == NetworkInfo.State.CONNECTED
                            || state == NetworkInfo.State.CONNECTING);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent only updates the badge and the notification count; it does not restart the
        // launch flow.
        logNotificationExtras(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Get the device screen metrics including width, height and scale
     */
    private void initScreenMetrics() {

        // Reads pixel size and dpi from the default display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        ProjectUtil.screenWidth = displayMetrics.widthPixels;
        ProjectUtil.screenHeight = displayMetrics.heightPixels;

        float dpiX = displayMetrics.xdpi;
        float dpiY = displayMetrics.ydpi;
        // Computes the physical diagonal in inches; for example, 1080 px at 432 dpi is 2.5 in and
        // 1920 px at 384 dpi is 5 in, giving sqrt(6.25 + 25) ≈ 5.59.
        ProjectUtil.defaultScale =
                Math.sqrt(
                        (displayMetrics.widthPixels / dpiX) * (displayMetrics.widthPixels / dpiX) +
                                (displayMetrics.heightPixels / dpiY) * (displayMetrics.heightPixels / dpiY));

        // keep the width as the shorter side
        if (ProjectUtil.screenWidth > ProjectUtil.screenHeight) {
            // XOR swap without a temporary variable: with width 1920 and height 1080, the three
            // steps leave width 1080 and height 1920.
            ProjectUtil.screenWidth = ProjectUtil.screenWidth ^ ProjectUtil.screenHeight;
            ProjectUtil.screenHeight = ProjectUtil.screenWidth ^ ProjectUtil.screenHeight;
            ProjectUtil.screenWidth = ProjectUtil.screenWidth ^ ProjectUtil.screenHeight;
        }

        // Publishes the portrait-oriented size and the device model as values in DataProvider's
        // shared placeholder map.
        DataProvider.placeholders.put("{height}","" + ProjectUtil.screenHeight);
        DataProvider.placeholders.put("{width}","" + ProjectUtil.screenWidth);
        DataProvider.placeholders.put("{model}", Build.MODEL);
    }

    /**
     * Reads the stored phone number and e-mail, asking for them if needed,
     * then continues with the install referrer check.
     */
    public void collectDeviceIdentity () {
        // With no connection, the chain stops here with the no_connection alert.
        if (isNetworkAvailable()) {
            boolean isPhNumFetchDone = ProjectUtil.getSharedBoolean(this, "phonenumberstatus");
            phone = ProjectUtil.getEncryptedPref(this, "phone");
            email = ProjectUtil.getEncryptedPref(this, "email");

            // Asks again only while the phone-number step has never completed and the stored
            // number is missing or five characters or fewer.
            if(!isPhNumFetchDone && (phone == null || phone.length() <= 5))
            {
                if(!PermissionHelper.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
                    // do permission dialogs
                    List<PermissionHelper.PermissionRequest> requests = new ArrayList<>();
                    requests.add(new PermissionHelper.PermissionRequest(
                            getString(AppResources.Strings.phone_per_title),
                            Manifest.permission.READ_PHONE_STATE,
                            getString(AppResources.Strings.privacy_note)));
                    // Uses request code 101 here, while the location and storage requests use 102.
                    permissionHelper.start(AppLauncher.this, requests, 101, new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            // A null number becomes "", so later server calls send an empty phone
                            // instead of null.
                            phone = ProjectUtil.getPhoneNumber(AppLauncher.this);
                            if (phone == null) {
                                phone = "";
                            }

                            email = ProjectUtil.getAccountName(AppLauncher.this);
                            // Only values longer than five characters are cached; shorter ones are
                            // still kept in the fields for this launch.
                            if (email != null && email.length() > 5) {
                                ProjectUtil.putSharedString(AppLauncher.this, "email", email);
                            }
                            if (phone != null && phone.length() > 5) {
                                ProjectUtil.putSharedString(AppLauncher.this, "phone", phone);
                            }
                            // Marks the step as done, so later launches skip it even when nothing
                            // was stored.
                            ProjectUtil.putSharedBoolean(AppLauncher.this, "phonenumberstatus", true);
                            checkInstallReferrer();
                        }

                        @Override
                        public void onDenied() {
                            // Denial leaves phone and email as read from preferences and does not
                            // mark the step done, so the next launch asks again.
                            checkInstallReferrer();
                        }
                    });
                    return;
                }

                // The permission is already held, so this does the same reads as onGranted,
                // inline.
                phone = ProjectUtil.getPhoneNumber(this);
                if (phone == null) {
                    phone = "";
                }
                email = ProjectUtil.getAccountName(this);
                if (email != null && email.length() > 5 ) {
                    ProjectUtil.putSharedString(this, "email", email);
                }
                if (phone != null && phone.length() > 5) {
                    ProjectUtil.putSharedString(this, "phone", phone);
                }
                ProjectUtil.putSharedBoolean(this, "phonenumberstatus", true);
            }
            // Reached when the phone step is already done, the stored number is longer than five
            // characters, or the inline read has finished.
            checkInstallReferrer();
        }else{
            ProjectUtil.showErrorAlertFinish(getString(AppResources.Strings.no_connection),this,true);
        }
    }

    /**
     * Returns true when DataProvider's status code is null or shorter than two characters;
     * launchHome and proceed take the home-screen path only when it returns true.
     */
    protected boolean isSessionInvalid() {
        String statusCode = DataProvider.getStatusCode();

        return statusCode == null || statusCode.length() < 2;
    }

    /**
     * Login counterpart of launchHome: it runs the same config, splash cache and rating steps, but
     * opens home through openHomeWithUri.
     */
    protected void proceed() {
        if (isSessionInvalid()) {
			AppConfig appConfig = serverClient.getLastResponse().getAppConfig();
			ProjectUtil.appConfig = appConfig != null ? appConfig : new AppConfig();
            SplashCache.getInstance().updateSplash(this);

            RatingManager.checkAppVersion(this);
            RatingManager.incrementLoginCount(this);

        	ProjectUtil.openHomeWithUri(this, getIntent().getData());
        }
        else {
        	ProjectUtil.showErrorAlertFinish(DataProvider.getErrorMessage(), this, true);
        }
    }

    /**
     * Each call reruns initialize on this same instance, which repeats the layout setup and the
     * permission chain.
     */
    @Override
    public void setIntent(Intent intent) {
         // restarts the launch flow; the new intent is not stored
         initialize();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Calls finish() after super.onDestroy() has run.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ProjectUtil.initializeApp runs before initialize starts the launch chain.
        ProjectUtil.initializeApp(this);
        initialize();
    }

    /**
     * Required by LocationListener; location updates are ignored here.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands every result to permissionHelper, whose callbacks drive each step of the launch
        // chain.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
