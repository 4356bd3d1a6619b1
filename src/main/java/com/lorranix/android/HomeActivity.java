/*
 * Runs the home screen behind the app's main menu and single-line address search, and leaves the
 * menu layout to subclasses through loadMainMenu. onCreate sets up the search client, location
 * provider, permission helper and image loader, then shows any server dialog, the terms prompt or
 * the deep link, and the startup checks. Menu taps go from handleMenuItem to openMenuItem to
 * dispatchMenuItem, which maps the item's type string to a numeric code and opens a search, web
 * view, share sheet, login or chat screen. Screens share state through the static currentMenu and
 * searchParams fields and the static fields of DataProvider. Push tokens are registered in the
 * background, and the result is stored as reg_status. Referrer updates arrive through update(),
 * which rebrands the user and restarts the screen.
 */
package com.lorranix.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.network.ApiClient;
import com.lorranix.android.receivers.ReferrerObservable;
import com.lorranix.android.search.AdvancedSearch;
import com.lorranix.android.search.ErrorAction;
import com.lorranix.android.search.NeighborhoodSearch;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.GpsManager;
import com.lorranix.android.util.LocationListener;
import com.lorranix.android.util.PermissionHelper;
import com.lorranix.android.util.PermissionHelper.PermissionCallback;
import com.lorranix.android.util.PermissionHelper.PermissionRequest;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingManager;
import com.lorranix.android.xml.ActionDialog;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.ButtonAction;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.RefineSettings;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SavedData;
import com.lorranix.android.xml.SavedProperty;
import com.lorranix.android.xml.SavedSearch;
import com.lorranix.android.xml.Share;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HomeActivity extends AppActivity implements
		LocationListener, Observer {

	public static RefineSettings refineSettings;
	/**
	 * Set by openMenuItem to a non-empty submenu just before a new Home screen starts. Because it
	 * is static, it stays visible after this instance ends. It is cleared in onDestroy and after a
	 * successful login result (request code 1).
	 */
	public static Menu currentMenu;

    protected RequestManager imageLoader;
	/**
	 * Obtained in onCreate from SearchService.getInstanceOrNull. It carries the last server
	 * response (main menu, dialogs, terms) and the search, share, login and rebrand requests made
	 * from this class.
	 */
	protected SearchService dataManager;
	protected Resources resources;
	/**
	 * Read by onSearch: a null value or "US" selects the typed-address search, and any other value
	 * selects the province/city search built from searchParams.
	 */
	protected String selectedCountry;
	protected String selectedProvince;

	/**
	 * Query parameters parsed in onCreate. They are handed to ProjectUtil.handleDeepLink at once,
	 * or only after the terms are accepted when the intent asked for terms.
	 */
	private Map<String, String> deepLinkParams;
	/**
	 * Disposed in onDestroy, but only if it is not null and not already disposed.
	 */
	private io.reactivex.disposables.Disposable pendingTask;
	/**
	 * Attached to the header bar in applyHeaderBranding. Its tap count lasts as long as this
	 * activity instance.
	 */
	protected TapCounterListener tapListener = new TapCounterListener();

	/**
	 * Uses the runtime class, so log lines name the concrete subclass rather than HomeActivity.
	 */
	String tag = this.getClass().getSimpleName();
	/**
	 * Reloaded by setupAddressField on every onResume. The suggestion adapter and the field's
	 * touch listener both read this same list.
	 */
	List<String> recentAddresses;

	/**
	 * Refreshed from SearchService.getBrandTheme in onCreate, onRestart, applyHeaderBranding and
	 * onStart (onStart only when dataManager is set). A null value makes BrandedAdapter fall back
	 * to black separators.
	 */
	protected BrandTheme brandingSettings = null;

	/**
	 * Static inputs for the non-US search in onSearch. The key "city" is required, and the key
	 * named by selectedProvince is required when a province is selected. Every entry is
	 * URL-encoded into the search's extra parameters.
	 */
	public static Map<String, String> searchParams = new HashMap<String, String>();

	/**
	 * Starts from GpsManager's static last fix when the instance is built. The GPS menu paths and
	 * listenGPS overwrite it, and SplashSearch in listenGPS reads it to decide whether to search.
	 */
	Location lastLocation = GpsManager.getLastLocation();
	
	/**
	 * Created in onCreate from the application's location client. onResume attaches this activity
	 * as its listener and starts updates, and onPause reverses both.
	 */
	GpsManager locationProvider = null;

	/**
	 * onRequestPermissionsResult forwards results here, so the PermissionCallback passed to
	 * start() runs only through that forwarding.
	 */
	PermissionHelper permissionHelper;

	/**
	 * Default page size. onCreate replaces it with the results_per_page string resource and keeps
	 * 10 if that string is not a valid integer.
	 */
	protected int resultsPerPage = 10;

	/**
	 * Suggestion adapter for the address field that tints each row's separator line with the
	 * brand's highlighted colour.
	 */
	class BrandedAdapter<T> extends ArrayAdapter<T> {

		public BrandedAdapter(HomeActivity view, int resource,
				int textViewResourceId, List<T> objects) {
			super(view, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);

			BrandingInfo binfo = brandingSettings != null ? brandingSettings
					.getBranding() : null;
			// With no brand info the colour is "#000000". Color.parseColor throws
			// IllegalArgumentException on a string it cannot parse, and that exception would
			// surface from getView.
			int highlightedColor = Color.parseColor(binfo != null ? binfo
					.getHighlightedColor() : "#000000");

			// Row layouts without a separator view are returned untinted.
			View s = v != null ? v.findViewById(AppResources.Ids.lineSeperator) : null;
			if (s != null) {
				s.setBackgroundColor(highlightedColor);
			}

			return v;
		}
	}

	/**
	 * Counts finger-down events on the header bar, which opens the developer password dialog once
	 * enough taps add up.
	 */
	class TapCounterListener implements View.OnTouchListener {

		int tapCount = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every tenth press opens the developer access dialog.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				tapCount++;
				// The count never resets, so presses 10, 20, 30 and so on open the dialog, while
				// press 11 does not.
				if (tapCount % 10 == 0)
					showDevPasswordDialog();
			}
			// Returning false leaves the event unconsumed, so the header still handles the touch
			// as it normally would.
			return false;
		}
	}

	/**
	 * Adds the saved-property and saved-search counts. A null response, missing saveddata or a
	 * missing list each count as zero. For example, 2 properties and a null search list give 2.
	 */
	private int countSavedItems(Response savedData) {
		SavedData sd = savedData != null ? savedData.getSaveddata() : null;
		List<SavedProperty> plist = sd != null ? sd.getPropertiesList() : null;
		List<SavedSearch> slist = sd != null ? sd.getSearchList() : null;
		int totalItems = 0;
		totalItems += plist != null ? plist.size() : 0;
		totalItems += slist != null ? slist.size() : 0;
		return totalItems;
	}

	/**
	 * Builds an ACTION_SEND with recipients, body and subject taken from the server's Email object
	 * and opens an email chooser. A null Email only logs.
	 */
	private void shareByEmail(Email em) {
		Logger.log("Share app via Email");
		if (em != null) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("application/octet-stream");
			i.putExtra(android.content.Intent.EXTRA_EMAIL, em.getTo());
			i.putExtra(android.content.Intent.EXTRA_TEXT, em.getBody());
			i.putExtra(Intent.EXTRA_SUBJECT, em.getSubject());
			ProjectUtil.startEmailChooser(this, i, false);
		}
	}

	/**
	 * Sends the server-provided message as an SMS with no recipient. A null or empty message does
	 * nothing.
	 */
	private void shareByText(Share textS) {
		Logger.log("Share app via Text");
		String msg = textS != null ? textS.getMessage() : null;
		if (msg != null && msg.length() > 0) {
			ProjectUtil.sendSmsWithoutRecipient(this, msg);
		}
	}

	/**
	 * Posts the server-provided message through ProjectUtil.shareOnTwitter. A null or empty
	 * message is skipped.
	 */
	private void shareByTwitter(Share twitterS) {
		Logger.log("Share app via Twitter");
		String msg = twitterS != null ? twitterS.getMessage() : null;
		if (msg != null && msg.length() > 0)
			ProjectUtil.shareOnTwitter(this, msg);
	}

	/**
	 * Like the other share helpers, but it also passes the Share's URL. The message check comes
	 * first, so facebookS is known to be non-null when getUrl is called.
	 */
	private void shareByFacebook(Share facebookS) {
		Logger.log("Share app via facebook");
		String msg = facebookS != null ? facebookS.getMessage() : null;
		if (msg != null && msg.length() > 0)
			ProjectUtil.shareOnFacebook(this, msg, facebookS.getUrl());
	}

	/**
	 * Fetches the office/agent refine screen through a SplashSearch and then opens
	 * OfficeAgentSearch with the given parameters, to which it adds a cache key on success.
	 */
	private void openOfficeSearch(final Map<String, Object> parameters) {
		SplashSearch officeLoader = new SplashSearch(this, 1,
				getString(AppResources.Strings.retreving_search_settings), false) {

			Response officeScreen = null;

			@Override
			protected void onSearchSuccess() {
				// A null result means the request produced nothing, so a server-issue alert is
				// shown instead of opening the screen.
				if (officeScreen != null) {
					// The response is cached only when it has no error, and the "chacheParam"
					// entry names the cache key for the next screen. A response with an error
					// still opens the screen, but without that key.
					if (officeScreen.getError() == null) {
						AppCache.getInstance().put("officeagentScreenXML", officeScreen);
						parameters.put("chacheParam", "officeagentScreenXML");
					}
					ProjectUtil.startActivityWithExtras(HomeActivity.this,
							"OfficeAgentSearch", parameters, false);
				} else {
					ProjectUtil.showErrorAlertFinish(
							getString(AppResources.Strings.server_issue),
							HomeActivity.this, false);
				}
			}

			@Override
			protected void runSearch() {
				String userGuid = ProjectUtil.getGuid(HomeActivity.this);
				int signatureId = ProjectUtil.getSignatureAppId(HomeActivity.this);
				// The result is kept in officeScreen for onSearchSuccess to read.
				officeScreen = dataManager.officeAgentRefine(userGuid, signatureId);
			}
		};
		officeLoader.startSearch();
	}

	/**
	 * Registers the device for push, at most until reg_status becomes "accepted". A null token
	 * only logs. The POST is sent only when the NOTIFICATIONS_ENABLED config value is "true" in
	 * any case; the chat flag only adds a log line.
	 */
	private void registerNotifications(String deviceToken) {

		if (!"accepted".equals(ProjectUtil.getEncryptedPref(
				getApplicationContext(), "reg_status"))) {
			if (deviceToken != null) {

				Log.i("NotificationService",
						"Registering to notification service");
				boolean notificationEnabled = "true".equalsIgnoreCase(ProjectUtil.appConfig
						.getValue("NOTIFICATIONS_ENABLED"));
				if (notificationEnabled) {
					postPushRegistration(deviceToken);
				}
				boolean isChatEnabled = "true".equalsIgnoreCase(ProjectUtil.appConfig
						.getValue("AGENT_CONTACT_CHAT"));
				if (isChatEnabled) {
					Log.i("NotificationService", "Chat was here");
				}

			} else {
				Log.i("NotificationService",
						"Device token is null exiting Register notification service");
			}
		} else {
			Log.i("NotificationService",
					"Already registered to notification service");
		}
	}

	/**
	 * Sends an asynchronous JSON POST with the app id, device token, user guid and signature id to
	 * the app tag URL plus "notification/register". The outcome reaches onPushRegistered, which
	 * stores reg_status.
	 */
	private void postPushRegistration(String deviceToken) {

		String userGuid = ProjectUtil.getGuid(this);
		String postUrl = ProjectUtil.getAppTag(getApplicationContext())
				+ "notification/register";

		JSONObject postData = new JSONObject();
		Callback callback = new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// A network failure only prints the stack trace. reg_status stays as it was, so a
				// later registerNotifications call tries again.
				e.printStackTrace();
			}

			@Override
			public void onResponse(Call call, okhttp3.Response response) throws IOException {
				String responseBody = null;
				try {
					// The body can be read only once. A body that is not JSON throws
					// JSONException, which is caught here, so onPushRegistered is not called and
					// no status is stored.
					responseBody = response.body().string();
					JSONObject jsonResponse = new JSONObject(responseBody);
					onPushRegistered(jsonResponse, response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		try {
			postData.putOpt("app_id", getString(AppResources.Strings.app_id));
			postData.putOpt("device_token", deviceToken);
			postData.putOpt("user_guid", userGuid);
			postData.putOpt("sig_id", ProjectUtil.getSignatureAppId((Context) null));

			if (ProjectUtil.urlLogEnabled) {
				Log.i("NotificationService", "URL:" + postUrl + "\nParams:" + postData.toString());
			}

			if (ProjectUtil.urlLogEnabled)
				Log.i("URL", postUrl);
			// The JSON body is sent with JSON content and accept headers plus an API-key header
			// whose value comes from a string resource.
			Request request = new Request.Builder()
					.url(postUrl)
					.post(RequestBody.create(MediaType.parse("application/json"),
							postData.toString()))
					.header("content-type", "application/json;charset=utf-8")
					.header("Accept", "application/json")
					.header("X-LORRANIX-API-KEY",
							getString(AppResources.Strings.sa_api_key)).build();
			// OkHttp's enqueue returns at once and runs the callback on its own background thread,
			// so onPushRegistered runs off the main thread.
			ApiClient.getClient().newCall(request).enqueue(callback);
		} catch (JSONException e) {
			Log.i("NotificationService", "Exception while subscribing ", e);
		}

	}

	/**
	 * typeOfShare is the label chosen in the share sheet. runSearch turns it into a one-letter
	 * type for shareApp, and onSearchSuccess matches the same label again to pick the share
	 * channel.
	 */
	private void shareVia(final String typeOfShare) {

		Logger.log("Share app via " + typeOfShare);
		final String userGuid = ProjectUtil.getGuid(this);

		SplashSearch shareDataLoader = new SplashSearch(this,
				1, getString(AppResources.Strings.loading),
				false) {

			Email emailS = null;
			Share TWITTER_FB_TEXT_SHARE = null;

			protected void onSearchSuccess() {
				// If neither an Email nor a Share came back, the request failed, so
				// SearchService's last error message is shown.
				if (emailS == null && TWITTER_FB_TEXT_SHARE == null) {
					ProjectUtil.showErrorAlertFinish(
							SearchService.getErrorMessage(), HomeActivity.this,
							false);
				} else {
					// Labels are compared with the same localized strings that showShareSheet used
					// to build its options, so the two lists must stay in step.
					if (getString(AppResources.Strings.text_message).equals(typeOfShare)) {
						Analytics.trackEvent("01- Share App", "Share",
								"Text Message");
						shareByText(TWITTER_FB_TEXT_SHARE);
					} else if (getString(AppResources.Strings.email_str).equals(typeOfShare)) {
						Analytics.trackEvent("01- Share App", "Share", "Email");
						shareByEmail(emailS);

					} else if (getString(AppResources.Strings.facebook_str).equals(typeOfShare)) {
						Analytics.trackEvent("01- Share App", "Share",
								"Facebook");
						shareByFacebook(TWITTER_FB_TEXT_SHARE);

					} else if (getString(AppResources.Strings.twitter_str).equals(typeOfShare)) {
						Analytics.trackEvent("01- Share App", "Share",
								"Twitter");
						shareByTwitter(TWITTER_FB_TEXT_SHARE);
					}
				}
			}

			protected void runSearch() {
				// A label that matches none of the four options sends an empty type to shareApp.
				String type = "";
				if (getString(AppResources.Strings.text_message).equals(typeOfShare))
					type = "T";
				else if (getString(AppResources.Strings.email_str).equals(typeOfShare))
					type = "E";
				else if (getString(AppResources.Strings.facebook_str).equals(typeOfShare))
					type = "F";
				else if (getString(AppResources.Strings.twitter_str).equals(typeOfShare))
					type = "W";
				Response search = dataManager.shareApp(userGuid, type);
				emailS = search != null ? search.getEmail() : null;
				TWITTER_FB_TEXT_SHARE = search != null ? search.getShare()
						: null;

			}
		};
		shareDataLoader.startSearch();
	}

	/**
	 * Shows the last response's message as terms in a dialog that cannot be cancelled. If there is
	 * no last response, no dialog appears and the deep link is never handled.
	 */
	private void showTermsDialog() {
		{
			Response latestXml = (dataManager != null ? dataManager
					.getLastResponse() : null);
			if (latestXml != null) {

				AlertDialog.Builder dialog = new AlertDialog.Builder(this)
						.setCancelable(false);
				dialog.setTitle(getString(AppResources.Strings.terms_header));
				dialog.setMessage(dataManager.getLastResponse().getMessage());

				dialog.setPositiveButton(
						getString(AppResources.Strings.btn_accept),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								SplashSearch loader = new SplashSearch(
										HomeActivity.this) {

									Response rxml = null;

									@Override
									protected void onSearchSuccess() {
										Log.i(tag, "continue after terms of use");
										// A non-null login response counts as success: the "terms"
										// flag is stored and the deep link is handled with a null
										// URL, using only the saved parameters. A null response
										// shows the maintenance error instead.
										if (rxml != null) {
											// Remember that the terms were accepted
											ProjectUtil.putSharedBoolean(
													HomeActivity.this, "terms",
													true);
											ProjectUtil.handleDeepLink(null,
													deepLinkParams,
													HomeActivity.this);
										} else {
											ProjectUtil
													.showErrorAlertFinish(
															getString(AppResources.Strings.maintanance_error),
															HomeActivity.this,
															true);
										}
									}

									@Override
									protected void runSearch() {
										Log.i(tag, "login after terms of use");
										String userGuid = ProjectUtil
												.getGuid(HomeActivity.this);
										String phone = ProjectUtil
												.getEncryptedPref(
														HomeActivity.this,
														"phone");
										String email = ProjectUtil
												.getEncryptedPref(
														HomeActivity.this,
														"email");

										String trackingName = ProjectUtil
												.getAppVersionName(HomeActivity.this);
										String webViewScript = ProjectUtil
												.getEmptyValue(HomeActivity.this);

										// Logs in again with the stored phone and email, the app
										// version name and the screen size, now that the terms
										// have been accepted.
										rxml = dataManager.login(
												"Login.action",
												userGuid, phone, "", email,
												trackingName, webViewScript,
												ProjectUtil.screenHeight,
												ProjectUtil.screenWidth);
									}

								};
								loader.startSearch();
							}
						});
				dialog.setNegativeButton(
						getString(AppResources.Strings.btn_decline),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Declining the terms closes the screen.
								finish();
							}
						});
				dialog.show();
			}
		}
	}

	/**
	 * The dialog is dismissed before acting on the button's type, compared in any case. UPDATE
	 * opens the URL in a chosen browser and finishes this activity. BROWSER opens the URL but
	 * keeps the activity. WEB_VIEW opens the in-app web view. Any other type only dismisses.
	 */
	protected void handleDialogAction(final DialogInterface dialog,
			final ButtonAction btn) {
		String t = btn.getType();
		dialog.dismiss();
		if ("UPDATE".equalsIgnoreCase(t)) {
			Intent mobileURLIntent = new Intent(Intent.ACTION_VIEW);
			mobileURLIntent.setData(Uri.parse(btn.getUrl()));
			ProjectUtil.startActivityChooser(this,
					getString(AppResources.Strings.chose_browser_title),
					mobileURLIntent, true);
			finish();
		} else if ("BROWSER".equalsIgnoreCase(t)) {
			Intent mobileURLIntent = new Intent(Intent.ACTION_VIEW);
			mobileURLIntent.setData(Uri.parse(btn.getUrl()));
			ProjectUtil.startActivityChooser(this,
					getString(AppResources.Strings.chose_browser_title),
					mobileURLIntent, false);
		} else if ("WEB_VIEW".equalsIgnoreCase(t)) {
			ProjectUtil.startActivityWithArgs(this,
					"com.lorranix.android.search.SAWebView", "url",
					btn.getUrl());
		}
	}

	/**
	 * Subclasses build the menu screen here. onCreate calls it once the response has a main menu,
	 * and onResume calls it again only while that menu is still flagged virgin.
	 */
	protected abstract void loadMainMenu();

    // Uses the stored push token, or fetches a new one from Firebase.
    private void registerDeviceToken() {
        // A stored token is registered right away; a freshly fetched token is stored, put into the
        // placeholders and registered.
        String token = ProjectUtil.getEncryptedPref(getApplicationContext(), "device_token");
        // No stored token yet, so one is fetched. The listener is bound to this activity, which
        // the Play Services Tasks API removes when the activity stops, so a result arriving after
        // that is dropped.
        if (token == null) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult result) {
                    String newToken = result.getToken();
                    Log.e("Device Token: ", newToken);
                    if (newToken != null) {
                        Log.i("NotificationService", newToken);
                        ProjectUtil.putSharedString(HomeActivity.this.getApplicationContext(), "device_token",
                                newToken);
                        // The placeholder map is updated with the new token, as on the
                        // stored-token branch, before registration runs.
                        DataProvider.placeholders.put("{device_token}", newToken);
                        registerNotifications(newToken);
                    } else {
                        Log.i("NotificationService",
                                "Failed to get the device token for push notification");
                    }
                }
            });
        } else {
            DataProvider.placeholders.put("{device_token}", token);
            registerNotifications(token);
        }
    }

    /**
     * Records the tap in analytics under the item's name, then passes that name as the screen
     * label to openMenuItem.
     */
    protected void handleMenuItem(MenuItem item) {
        String name = item.getName();
        Analytics.trackEvent("01-Main Menu", "Menu Items", name);
        Logger.log("Menu Icon:" + name + " pressed.");
        openMenuItem(item, name);
    }

    /**
     * Picks one of three outcomes. An item needing login while DataProvider.jsessionId is null or
     * differs (in any case) from authenticatedSession goes to ProAuthenticate. An item with a
     * non-empty submenu opens a new Home screen for it. Anything else goes to dispatchMenuItem,
     * which returns without the startActivity at the end.
     */
    public void openMenuItem(MenuItem item, String screen) {
        Intent intent;
        if (item.isAuthenticate()
                && (DataProvider.jsessionId == null || !DataProvider.jsessionId
                .equalsIgnoreCase(DataProvider.authenticatedSession))) {
            String dataType = item.getDataType();
            DataProvider.extraParams = item.getParameters();
            if (dataManager != null) {
                dataManager.setApplicationType(dataType);
            }
            Map<String, Object> args = new HashMap<>();
            String name = item.getName();
            args.put("from", name);
            intent = ProjectUtil.createActivityIntent(this, "ProAuthenticate", args);

            Analytics.trackEvent("01- Login to User Account", "Where Used",
                    screen);
            Logger.log("Authenticating.");
        } else {
            Menu submenu = item.getMenu();

            // An empty submenu counts as none, so such an item is dispatched by its own type.
            if (submenu != null && submenu.getMenuItems().size() > 0) {
                intent = ProjectUtil.createActivityIntent(this, "Home", null);
                intent.addCategory(getString(AppResources.Strings.home_template));
                // Static, so the submenu is in place for the Home screen started just after.
                currentMenu = submenu;
            } else {
                dispatchMenuItem(item);
                return;
            }
        }

        startActivity(intent);
    }

	/**
	 * Stores "accepted" only for HTTP 200 with a non-null JSON body, and "notaccepted" otherwise.
	 * registerNotifications checks this value before trying again. From postPushRegistration the
	 * JSON is never null, so there the 200 status alone decides.
	 */
	public void onPushRegistered(JSONObject response, okhttp3.Response httpResponse) {
		Log.d("NotificationService",
				"processing push registration response");
		String status = null;

		if (httpResponse.code() == 200) {

			if (response != null) {
				Log.i("NotificationService", "push registration accepted");
				Log.i("NotificationService", response.toString());
				status = "accepted";
			} else {
				Log.i("NotificationService", "push registration NOT accepted");
				status = "notaccepted";
			}
		} else {
			Log.i("NotificationService",
					"push registration NOT accepted Http status code:"
							+ httpResponse.code() + " Error message: "
							+ httpResponse.message());
			status = "notaccepted";
		}

		ProjectUtil.putSharedString(getApplicationContext(), "reg_status", status);
	}

	/**
	 * Maps a menu type string, in any case, to the numeric code that dispatchMenuItem switches on.
	 * The codes are not in order; for example "LOCATION_SEARCH" gives 15 and "SHARE_APP" gives 27.
	 * A null or unknown type gives 0, which matches no case.
	 */
	protected int menuTypeCode(String menuType) {
		int menuTypeC = 0;
		if ("GPS_SEARCH".equalsIgnoreCase(menuType)) {
			menuTypeC = 1;
		} else if ("ADVANCED_SEARCH".equalsIgnoreCase(menuType)) {
			menuTypeC = 2;
		} else if ("LOCATION_SEARCH".equalsIgnoreCase(menuType)) {
			menuTypeC = 15;
		} else if ("WEB_VIEW".equalsIgnoreCase(menuType)) {
			menuTypeC = 3;
		} else if ("FAVORITES".equalsIgnoreCase(menuType)) {
			menuTypeC = 4;
		} else if ("CALL".equalsIgnoreCase(menuType)) {
			menuTypeC = 5;
		} else if ("SETTINGS".equalsIgnoreCase(menuType)) {
			menuTypeC = 6;
		} else if ("MAP_SEARCH".equalsIgnoreCase(menuType)) {
			menuTypeC = 7;
		} else if ("ADDRESS_SEARCH".equalsIgnoreCase(menuType)) {
			menuTypeC = 8;
		} else if ("COMMUNITY_SEARCH".equalsIgnoreCase(menuType)) {
			menuTypeC = 9;
		} else if ("ZIP_SEARCH".equalsIgnoreCase(menuType)) {
			menuTypeC = 10;
		} else if ("LISTING_NUMBER_SEARCH".equalsIgnoreCase(menuType)) {
			menuTypeC = 11;
		} else if ("HOT_PICKS".equalsIgnoreCase(menuType)) {
			menuTypeC = 12;
		} else if ("FEEDBACK".equalsIgnoreCase(menuType)) {
			menuTypeC = 13;
		} else if ("OFFICE_SEARCH".equalsIgnoreCase(menuType)) {
			menuTypeC = 16;
		} else if ("AGENT_ONLY_SEARCH".equalsIgnoreCase(menuType)) {
			menuTypeC = 19;
		} else if ("OFFICE_ONLY_SEARCH".equalsIgnoreCase(menuType)) {
			menuTypeC = 18;
		} else if ("AUTHENTICATE".equalsIgnoreCase(menuType)) {
			menuTypeC = 17;
		} 
		else if ("BROWSER".equalsIgnoreCase(menuType)) {
			menuTypeC = 23;
		} else if ("REBRAND".equalsIgnoreCase(menuType)) {
			menuTypeC = 24;
		} else if ("IMMEDIATE_SEARCH".equalsIgnoreCase(menuType)) {
			menuTypeC = 25;
		}
		else if ("WEB_VIEW_NO_HEADER".equalsIgnoreCase(menuType)) {
			menuTypeC = 26;
		}
		else if ("CHAT_LOGIN".equalsIgnoreCase(menuType)) {
			menuTypeC = 28;
		} 
		else if ("SHARE_APP".equalsIgnoreCase(menuType)) {
			menuTypeC = 27;
		}
		return menuTypeC;
	}

	/**
	 * Starts token registration, which may fetch a token in the background, and opens the chat
	 * screen right away without waiting for it.
	 */
	private void openAgentChat() {
		registerDeviceToken();
		ProjectUtil.startActivityWithExtras(this, "AgentChatActivity", new HashMap<String, Object>(), false);
	}

	/**
	 * Fetches all saved favorites. Zero saved items shows the no-saves alert. Otherwise the
	 * response is cached under "favResults" and SavedSearchList opens with that cache key.
	 */
	private void openFavorites() {
		final SplashSearch favLoader = new SplashSearch(this,
				1, getString(AppResources.Strings.fetch_fav), false) {

			Response favResults = null;

			@Override
			protected void onSearchSuccess() {
				if (countSavedItems(favResults) < 1) {
					ProjectUtil.showErrorAlertFinish(
							getString(AppResources.Strings.no_saves_error), HomeActivity.this,
							false);
				} else {
					AppCache.getInstance().put("favResults", favResults);

					Map<String, Object> parameters = new HashMap<String, Object>();
					parameters.put("chacheParam", "favResults");

					Intent savedResultsIntent = ProjectUtil.createActivityIntent(
							HomeActivity.this, "SavedSearchList", parameters);
					startActivity(savedResultsIntent);

				}
			}

			@Override
			protected void runSearch() {
				favResults = dataManager.getSavedFavoritesAll();
			}
		};
		favLoader.startSearch();
	}

	/**
	 * One share-sheet row: a label and a drawable id. The label is also the key that shareVia
	 * matches on.
	 */
	class ShareOption {

		String label;
		int iconRes;

		public ShareOption(String label, int iconRes) {
			super();
			this.label = label;
			this.iconRes = iconRes;
		}

		public String getLabel() {
			return label;
		}

		public int getIconRes() {
			return iconRes;
		}

	}

	/**
	 * Builds the share bottom sheet with email, Facebook and Twitter rows, plus a text-message row
	 * first when ProjectUtil.isLocationReady is true, giving 3 or 4 rows. Tapping a row closes the
	 * sheet and passes its label to shareVia.
	 */
	private void showShareSheet() {
		final boolean textMessageEnabled = ProjectUtil.isLocationReady(getApplicationContext());
		final List<ShareOption> options = new ArrayList<ShareOption>();

		if (textMessageEnabled) {
			options.add(new ShareOption(
					getString(AppResources.Strings.text_message),
					AppResources.Drawables.text_broker_v2));
		}
		options.add(new ShareOption(getString(AppResources.Strings.email_str),
				AppResources.Drawables.email_broker_v2));
		options.add(new ShareOption(getString(AppResources.Strings.facebook_str),
				AppResources.Drawables.popup_facebook));
		options.add(new ShareOption(getString(AppResources.Strings.twitter_str),
				AppResources.Drawables.popup_twitter));

		View contactView = View.inflate(this, AppResources.LayoutIds.contact_title_view_v2, null);
		((TextView) contactView.findViewById(AppResources.Ids.titleMessage))
				.setText(AppResources.Strings.share_app_str);

		final BottomSheetDialog sheet = new BottomSheetDialog(this);

		ListView itemList = contactView.findViewById(AppResources.Ids.contactOptions);

		itemList.setAdapter(new ArrayAdapter<ShareOption>(this,
				AppResources.LayoutIds.simple_image_text_item, AppResources.Ids.textView1, options) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				ShareOption e = options.get(position);
				TextView text = v.findViewById(AppResources.Ids.textView1);
				ImageView icon = v.findViewById(AppResources.Ids.imageView1);
				text.setSingleLine();
				text.setEllipsize(TextUtils.TruncateAt.END);
				text.setText(e.getLabel());
				icon.setImageResource(e.getIconRes());
				// The icon is pushed right by a third of the screen width; for example, a width of
				// 1080 gives a 360-pixel left margin. The cast needs the icon's parent to be a
				// LinearLayout.
				int length = ProjectUtil.screenWidth / 3;
				LinearLayout.LayoutParams vl = (LinearLayout.LayoutParams) icon
						.getLayoutParams();
				vl.setMargins(length, 0, 0, 0);
				return v;
			}
		});

		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, final long id) {

				sheet.cancel();

				final String selectedItem = options.get(position).getLabel();
				shareVia(selectedItem);
			}

		});
		View cancelButton = contactView.findViewById(AppResources.Ids.cancelContact);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sheet.cancel();
			}
		});
		sheet.setContentView(contactView);
		// The parent exists only after setContentView has placed contactView in the sheet's
		// container, so this must follow it. A 2000-pixel peek height lets the sheet open that
		// tall without dragging.
		BottomSheetBehavior.from(((View) contactView.getParent())).setPeekHeight(2000);
		sheet.show();
	}

	/**
	 * Item parameters go into DataProvider.extraParams first. Code 17 (login) and items with
	 * refine settings leave early. Every other item clears the search state and opens the screen
	 * for its code.
	 */
	protected void dispatchMenuItem(MenuItem item) {
		int menuTypeC = menuTypeCode(item.getMenuType());
		String dataType = item.getDataType();
		String name = item.getName();

		DataProvider.extraParams = item.getParameters();
		if (menuTypeC == 17) {
			Logger.log("Authentication.");
			DataProvider.extraParams = item.getParameters();
			if (dataManager != null) {
				dataManager.setApplicationType(dataType);
			}
			Map<String, Object> authParams = new HashMap<String, Object>();
			authParams.put("from", item.getName());
			Intent authIntent = ProjectUtil.createActivityIntent(this,
					"ProAuthenticate", authParams);
			Analytics.trackEvent("01-Pro Login", "Where Used",
					"All Status request- Home Screen");
			// Request code 1 is matched in onActivityResult, which clears currentMenu, reopens
			// home and finishes after a successful login.
			startActivityForResult(authIntent, 1);
			return;
		}

		// Items with refine settings open the refine popup with the item itself and skip the type
		// switch entirely.
		if (item.getRefineSettings() != null) {
			dataManager.clearExtraParams();
			Map<String, Object> refineParams = new HashMap<String, Object>();
			refineParams.put("data", item);
			ProjectUtil.startActivityWithExtras(this, "PopupRefineActivity", refineParams, false);
			return;
		}

		Analytics.trackEvent("01-Main Menu", "Menu Items", name);
		if (dataManager != null) {
			dataManager.setApplicationType(dataType);
		}
		// Clearing the extra parameters, fields and text inputs here keeps values from an earlier
		// search out of the new one.
		dataManager.clearExtraParams();
		dataManager.clearFields();
		AdvancedSearch.saveTextInputs();
		switch (menuTypeC) {

		// The three office/agent codes share one path, and the code itself is passed on as "mode".
		case 19:
		case 18:
		case 16:
			Map<String, Object> parameters = new HashMap<String, Object>();
			int menu = menuTypeC;
			parameters.put("mode", menu);
			openOfficeSearch(parameters);
			break;

		case 13:
			ProjectUtil.sendSupportEmail(this, brandingSettings);
			break;

		case 11:
			ProjectUtil.startActivityWithArgs(this,
					"com.lorranix.android.search.ListingSearch");
			break;

		case 10:
			ProjectUtil.startActivityWithArgs(this,
					"com.lorranix.android.search.ZipSearch");
			break;

		case 9:
			ProjectUtil.startActivityWithArgs(this,
					"com.lorranix.android.search.communitySearch",
					"searchtype", 1);
			break;

		case 8: 
		case 2:
			AdvancedSearch.resetSearchState();

			List<String> filterList = new ArrayList<String>();
			filterList.add(getPackageName());
			// The categories passed on are the package name and the screen template. The template
			// is "0" when the config value is missing.
			String localAdvScreenTemplate = ProjectUtil.appConfig
					.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
			String screenTemplate = localAdvScreenTemplate == null ? "0"
					: localAdvScreenTemplate;
			filterList.add(screenTemplate);

			ProjectUtil.startActivityWithCategories(this,
					"AdvancedSearch", null, null, filterList,false);

			break;
		case 3:
		case 26:
			String url = item.getWebView();
			// A null, empty or whitespace-only URL shows a general error alert instead of opening
			// the web view.
			if (url == null || url.trim().length() <= 0) {
				ProjectUtil.showErrorAlertFinish(
						getString(AppResources.Strings.general_exception_error),
						HomeActivity.this, false);
				break;
			}
			Intent webview = new Intent();
			webview.setClassName(this, ProjectUtil.getWebViewClassName());
			webview.putExtra("url", url);
			webview.putExtra("popup", "true");
			webview.putExtra("area", false);
			// Type 3 shows a header and type 26 does not.
			webview.putExtra("header", menuTypeC == 3);
			// CLEAR_TOP reuses an open web view activity in the task and closes anything above it,
			// instead of stacking a second copy.
			webview.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(webview);
			break;

		case 5:
			String agentContactType = "etype=I";
			// Opens the contact sheet with the "etype=I" contact type and mode "M".
			ProjectUtil.buildContactSheet(this, brandingSettings, null,
					agentContactType, "M");
			break;

		case 24:
			Map<String, Object> brandParameters = new HashMap<String, Object>();
			brandParameters.put("from", "From Home");
			// Asks the rebrand screen to restart the app once it finishes.
			brandParameters.put("restartapp", true);
			ProjectUtil.startActivityWithExtras(this,"BrandUser",brandParameters,false);
			break;

		case 4:
			openFavorites();
			break;

		// Immediate search. Without coarse location permission it asks for it (request 102) and
		// continues in onGranted. With permission it reads a fresh fix and opens the default
		// search with type 15. A missing fix shows the GPS error alert.
		case 25:

			if (!PermissionHelper.hasPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION)) {

				List<PermissionRequest> requests = new ArrayList<>();
				requests.add(new PermissionRequest(
						getString(AppResources.Strings.location_per_title),
						Manifest.permission.ACCESS_COARSE_LOCATION,
						getString(AppResources.Strings.developer_request_gps_access),
						getString(AppResources.Strings.developer_assist_gps_setting)));
				permissionHelper.start(HomeActivity.this, requests,
						102, new PermissionCallback() {
							@Override
							public void onGranted() {
								lastLocation = locationProvider
										.requestLastLocation();

								if (lastLocation == null) {
									ProjectUtil.showErrorAlertFinish(
											getString(AppResources.Strings.gps_error_text),
											HomeActivity.this,
											false);
								} else {
									// The granted path reports the fix to the listener before
									// searching; the already-granted branch below does not.
									onLocationChanged(lastLocation);
									int defaultSearchOption = ProjectUtil
									.getSharedInt(HomeActivity.this,
											"default_view_new");
									ProjectUtil.openAddressSearchDefault(
											HomeActivity.this, 15,
											defaultSearchOption);
								}
							}
							@Override
							public void onDenied() {
								// Do nothing
							}
						});
			} else {
				int defaultSearchOption = ProjectUtil.getSharedInt(this,
						"default_view_new");
				lastLocation = locationProvider
						.requestLastLocation();

				if (lastLocation == null) {

					ProjectUtil.showErrorAlertFinish(
							getString(AppResources.Strings.gps_error_text), this,
							false);
				} else {
					// Open the default search option
					ProjectUtil.openAddressSearchDefault(this,
							15, defaultSearchOption);
				}
			}

			break;

		// Resets the neighborhood address, saves the zip code and clears the application type
		// before opening the neighborhood search with the item's data type.
		case 15:
			NeighborhoodSearch.resetAddress();
			NeighborhoodSearch.saveZipCode();
			dataManager.setApplicationType("");
			ProjectUtil.startActivityWithArgs(this,
					"com.lorranix.android.search.NeighborhoodSearch",
					"searchType", dataType);
			break;

		// GPS search and hot picks share this path. After a fresh permission grant it calls
		// openAddressSearch with resultsPerPage; when permission was already held it calls
		// openAddressSearchDefault.
		case 1:
		case 12:

			if (!PermissionHelper.hasPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION)) {

				List<PermissionRequest> requests = new ArrayList<>();
				requests.add(new PermissionRequest(
						getString(AppResources.Strings.location_per_title),
						Manifest.permission.ACCESS_COARSE_LOCATION,
						getString(AppResources.Strings.developer_request_gps_access),
						getString(AppResources.Strings.developer_assist_gps_setting)));
				permissionHelper.start(HomeActivity.this, requests,
						102, new PermissionCallback() {
							@Override
							public void onGranted() {
								lastLocation = locationProvider
										.requestLastLocation();

								if (lastLocation == null) {
									ProjectUtil.showErrorAlertFinish(
											getString(AppResources.Strings.gps_error_text),
											HomeActivity.this,
											false);
								} else {
									onLocationChanged(lastLocation);
									int defaultSearchOption = ProjectUtil
											.getSharedInt(HomeActivity.this,
													"default_view_new");
									ProjectUtil.openAddressSearch(
											HomeActivity.this, 0,
											defaultSearchOption, resultsPerPage);
								}
							}
							@Override
							public void onDenied() {
								// Do nothing
							}
						});
			} else {
				int defaultSearchOption = ProjectUtil.getSharedInt(this,
						"default_view_new");
				lastLocation = locationProvider
						.requestLastLocation();

				if (lastLocation == null) {
					ProjectUtil.showErrorAlertFinish(
							getString(AppResources.Strings.gps_error_text), this,
							false);
				} else {
					ProjectUtil.openAddressSearchDefault(this, 0,
							defaultSearchOption);
				}
			}

			break;

		// Opens the login screen without asking for a result, unlike code 17, so returning from it
		// does not reload home.
		case 6:
			String upDataType = item.getDataType();
			DataProvider.extraParams = item.getParameters();
			if (dataManager != null) {
				dataManager.setApplicationType(upDataType);
			}
			dataManager.setApplicationType(upDataType);
			Map<String, Object> authenticationParam = new HashMap<String, Object>();
			authenticationParam.put("from", item.getName());

			Intent intent14 = ProjectUtil.createActivityIntent(this,
					"ProAuthenticate", authenticationParam);

			startActivity(intent14);
			break;

		// Chat login registers the push token and opens the chat screen.
		case 28:
			openAgentChat();
			break;
			
		case 27:
			showShareSheet();
			break;
			
		// Map search needs a location fix, asking for permission first when needed, then opens the
		// results map with searchtype 1.
		case 7:

			if (!PermissionHelper.hasPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION)) {

				List<PermissionRequest> requests = new ArrayList<>();
				requests.add(new PermissionRequest(
						getString(AppResources.Strings.location_per_title),
						Manifest.permission.ACCESS_COARSE_LOCATION,
						getString(AppResources.Strings.developer_request_gps_access),
						getString(AppResources.Strings.developer_assist_gps_setting)));
				permissionHelper.start(HomeActivity.this, requests,
						102, new PermissionCallback() {
							@Override
							public void onGranted() {
								lastLocation = locationProvider
										.requestLastLocation();

								if (lastLocation == null) {
									ProjectUtil.showErrorAlertFinish(
											getString(AppResources.Strings.gps_error_text),
											HomeActivity.this,
											false);
								} else {
									onLocationChanged(lastLocation);
									ProjectUtil.startActivityWithArgs(HomeActivity.this
											, "com.lorranix.android.results.map.SearchResultsMapNew",
											"searchtype", 1);
								}
							}
							@Override
							public void onDenied() {
								// Do nothing
							}
						});
			} else {
				lastLocation = locationProvider
						.requestLastLocation();

				if (lastLocation == null) {
					ProjectUtil.showErrorAlertFinish(
							getString(AppResources.Strings.gps_error_text), this,
							false);
				} else {
					ProjectUtil.startActivityWithArgs(HomeActivity.this,
							"com.lorranix.android.results.map.SearchResultsMapNew", "searchtype", 1);
				}
			}

			break;

		// Template variables in the URL are replaced before it opens in an external browser. A
		// blank URL shows a general error alert.
		case 23: {
			String browserUrl = item.getWebView();
			if (browserUrl != null && browserUrl.trim().length() > 0) {
				String resolvedUrl = ProjectUtil.replaceTemplateVars(browserUrl);
				if (ProjectUtil.urlLogEnabled)
					Log.i("URL", "" + resolvedUrl);
				ProjectUtil.openInBrowser(this, resolvedUrl);
			} else {
				ProjectUtil.showErrorAlertFinish(
						getString(AppResources.Strings.general_exception_error),
						this, false);
			}
			break;
		}

        // Code 0 (unknown type) ends here, after the extra parameters and fields have already been
        // cleared.
        default:
            break;

		}

	}

	/**
	 * Shows a masked text field. On Enter, the trimmed text is compared in any case with the
	 * devPassword string resource, and a match opens DevHackActivity. A mismatch just closes the
	 * dialog.
	 */
	protected void showDevPasswordDialog() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setCancelable(false);
		dialog.setTitle("Developer Access");
		final EditText userName = new EditText(this);
		userName.setTransformationMethod(PasswordTransformationMethod.getInstance());
		userName.setHint("Password");
		dialog.setView(userName);

		dialog.setNeutralButton("Enter", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String uname = ProjectUtil.getTrimmedText(userName);
				dialog.cancel();

				if (uname
						.equalsIgnoreCase(getString(AppResources.Strings.devPassword))) {
					ProjectUtil.startActivityWithArgs(HomeActivity.this,
							"com.lorranix.android.DevHackActivity");
				}
			}
		});
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int clicked) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/**
	 * Offers to email the stored crash log. Yes clears the stored report and opens an email
	 * chooser with the log as the body. No clears it without sending. Later keeps it, so
	 * checkStartupDialogs shows this again next time.
	 */
	protected void showCrashDialog(final String crashLog) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
				.setCancelable(false);
		dialog.setTitle("App Failure");
		final TextView infoView = new TextView(this);
		infoView.setText("There was a app failure. Do you want to send the log to a trained monkey?.");
		dialog.setView(infoView);

		dialog.setPositiveButton(getString(AppResources.Strings.dialog_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						ProjectUtil.putSharedString(getApplicationContext(),
								"CRASHREPORT", null);

						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("application/octet-stream");
						i.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { "crash.reports@mail.example" });
						i.putExtra(android.content.Intent.EXTRA_TEXT,
								crashLog);
						i.putExtra(Intent.EXTRA_SUBJECT, "Device CrashReport");

						ProjectUtil.startEmailChooser(HomeActivity.this, i,
								false);
					}
				});
		dialog.setNeutralButton("Later", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		dialog.setNegativeButton(getString(AppResources.Strings.dialog_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int clicked) {
						dialog.cancel();
						ProjectUtil.putSharedString(getApplicationContext(),
								"CRASHREPORT", null);
					}
				});
		dialog.show();
	}

	/**
	 * Opens ErrorAction with the message. The "next" extra is added only when a retry value is
	 * given.
	 */
	protected void showError(String msg, String retry) {
		Intent i = new Intent();
		Log.d("AppActivity", "Error in HomeActivity");
		i.setClass(this, ErrorAction.class);
		i.putExtra("message", msg);
		if (retry != null) {
			i.putExtra("next", retry);
		}
		startActivity(i);
	}

	/**
	 * Builds a dialog that cannot be cancelled from the last response's ActionDialog. Buttons map
	 * by position: the first is positive, the second negative, the third neutral, and any further
	 * ones are ignored. Each button routes to handleDialogAction. The button list must be
	 * non-null.
	 */
	protected void showDialogFromResponse() {
		Response latestXml = dataManager != null ? dataManager.getLastResponse() : null;
		ActionDialog alert = latestXml != null ? latestXml.getDialog() : null;
		if (alert != null) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this)
					.setCancelable(false);
			dialog.setTitle(alert.getTitle());
			dialog.setMessage(alert.getMessage());

			List<ButtonAction> btns = alert.getButtonList();

			final ButtonAction positiveAction = btns.size() > 0 ? btns.get(0)
					: null;
			final ButtonAction negativeAction = btns.size() > 1 ? btns.get(1)
					: null;
			final ButtonAction neutralAction = btns.size() > 2 ? btns.get(2)
					: null;

			if (positiveAction != null) {
				dialog.setPositiveButton(positiveAction.getText(),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								handleDialogAction(dialog, positiveAction);
							}
						});
			}

			if (negativeAction != null) {
				dialog.setNegativeButton(negativeAction.getText(),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								handleDialogAction(dialog, negativeAction);
							}
						});
			}
			if (neutralAction != null) {

				dialog.setNeutralButton(neutralAction.getText(),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								handleDialogAction(dialog, neutralAction);
							}
						});
			}
			dialog.show();
		}
	}

	/**
	 * Empties the address field inside the search bar layout, and does nothing when either view is
	 * missing.
	 */
	public void clearAddress(View view) {
		EditText addressField = findViewById(AppResources.Ids.searchBarLayout) != null
				? (EditText) findViewById(AppResources.Ids.searchBarLayout)
						.findViewById(AppResources.Ids.addressField)
				: null;
		if (addressField != null) {
			addressField.setText("");
		}
	}

	/**
	 * Registers the push token when notifications or chat are enabled. A stored crash report then
	 * takes priority. Otherwise a rating prompt may appear on a major release, at most once per
	 * process, with ProjectUtil.debugEnabled serving as the shown-once flag.
	 */
	protected void checkStartupDialogs() {
		boolean notificationEnabled = "true".equalsIgnoreCase(ProjectUtil.appConfig
				.getValue("NOTIFICATIONS_ENABLED"));
		boolean isChatEnabled = "true".equalsIgnoreCase(ProjectUtil.appConfig
				.getValue("AGENT_CONTACT_CHAT"));
		if (notificationEnabled || isChatEnabled) {
			registerDeviceToken();
		}
		
		String crashReport = ProjectUtil.getEncryptedPref(
				getApplicationContext(), "CRASHREPORT");

		if (crashReport != null && crashReport.length() > 0) {
			showCrashDialog(crashReport);
		} else {

			boolean maybeShow = RatingManager.isMajorRelease(this);

			if (maybeShow && !ProjectUtil.debugEnabled) {
				ProjectUtil.debugEnabled = true; // Dont show again in current
													// session
				new RatingManager(this).maybeShowRating();
			}
		}
	}

	/**
	 * Connects the developer tap counter to the header and, when branding exists, applies its
	 * header colour and loads its logo. The master image is preferred over the regular image.
	 */
	protected void applyHeaderBranding() {
		ViewGroup header = (ViewGroup) findViewById(AppResources.Ids.HeaderBar);
		if (header != null) {
			header.setOnTouchListener(tapListener);
			String currentTag = (String) header.getTag();
			Log.i(tag, "Tag" + currentTag);

			brandingSettings = SearchService.getBrandTheme();

			if (brandingSettings != null) {
				int hc = brandingSettings.getHeaderColor();
				header.setBackgroundColor(hc);

				BrandingInfo branding = brandingSettings != null ? brandingSettings
						.getBranding() : null;

				BrandInfoImage binfo = branding != null ? branding
						.getMasterImage() : null;
				if (binfo == null)
					binfo = branding != null ? branding.getImage() : null;

				ImageView homeLogo = (ImageView) header
						.findViewById(AppResources.Ids.headerimage);
				// The last-modified time is appended as a timestamp, so a changed logo gets a new
				// URL and Glide does not reuse the old cached image.
				String imageURL = binfo != null ? binfo
						.getImageURLWithHeightAndWidth() + "&timestamp="
						+ binfo.getLastModifed() : null;

				if (ProjectUtil.urlLogEnabled)
					Log.i("URL", "" + imageURL);

                RequestBuilder requestBuilder = (RequestBuilder) imageLoader.load(imageURL)
                        .placeholder(AppResources.Drawables.login_header);
                requestBuilder.into(homeLogo);
			}
		}

	}

	/**
	 * Reads the "userdata" preference and splits it into addresses. A value of length 0 or 1
	 * counts as empty. A List result is used as is, and any other collection is copied. The method
	 * never returns null.
	 */
	protected List<String> loadSavedAddresses() {
		String userData = ProjectUtil.getEncryptedPref(this, "userdata");
		Collection addresses = userData != null && userData.length() > 1 ? ProjectUtil
				.splitHashList(userData) : null;
		List<String> savedAddresses;
		if (addresses instanceof List<?>)
			savedAddresses = (List<String>) addresses;
		else
			savedAddresses = addresses != null ? new ArrayList<String>(addresses)
					: new ArrayList<String>();

		return savedAddresses;
	}

	/**
	 * Binds the saved addresses to the address field. A threshold of 0 plus the touch listener
	 * show the full list on touch whenever it has entries, and picking one runs onSearch straight
	 * away.
	 */
	protected void setupAddressField() {
		recentAddresses = loadSavedAddresses();

		AutoCompleteTextView addressView = (AutoCompleteTextView) findViewById(AppResources.Ids.addressField);
		BrandedAdapter<String> adapter = new BrandedAdapter<String>(this,
				AppResources.LayoutIds.custom_single_item, AppResources.Ids.autoCompleteItem,
				recentAddresses);

		if (addressView != null) {

			addressView.setAdapter(adapter);
			addressView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							onSearch(null);
						}
					});
			addressView.setThreshold(0);

			addressView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (recentAddresses.size() > 0) {
						addressView.showDropDown();
					}
					return false;
				}
			});
		}
	}

	/**
	 * Searches near the current position. The fix comes first from GpsManager's static last
	 * location, after asking for permission if needed. SplashSearch then requests a fresh fix and
	 * opens a FOR_SALE address search. A null fix at either step does nothing, with no error
	 * shown.
	 */
	public void listenGPS(View view) {
		Logger.log("GPS button Clicked");
		// Select the default search option
		final int defaultSearchOption = ProjectUtil.getSharedInt(this,
				"default_view_new");
		final SplashSearch gpsLoader = new SplashSearch(this,
				1, "Locating...", false) {


			protected void onSearchSuccess() {
				if (lastLocation != null) {

					Analytics.trackEvent("01-Main Menu", "Menu Items",
							"GPS Search");
					Analytics.trackEvent("01-Single line entry", "What was Used",
							"Location");
					dataManager.clearExtraParams();
					dataManager.setApplicationType("FOR_SALE");
					ProjectUtil.openAddressSearch(HomeActivity.this, 0,
							defaultSearchOption, resultsPerPage);
				}
			}

			protected void runSearch() {
				lastLocation = locationProvider
						.requestLastLocation();
			}
		};

		if (!PermissionHelper.hasPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION)) {
			List<PermissionRequest> requests = new ArrayList<>();
			requests.add(new PermissionRequest(
					getString(AppResources.Strings.location_per_title),
					Manifest.permission.ACCESS_COARSE_LOCATION,
					getString(AppResources.Strings.developer_request_gps_access),
					getString(AppResources.Strings.developer_assist_gps_setting)));
			permissionHelper.start(HomeActivity.this, requests,
					102, new PermissionCallback() {
						@Override
						public void onGranted() {
							lastLocation = GpsManager
									.getLastLocation();

							if (lastLocation != null) {
								onLocationChanged(lastLocation);
								gpsLoader.startSearch();
							}
						}

						@Override
						public void onDenied() {
							// Do nothing
						}

					});
		} else {
			lastLocation = GpsManager.getLastLocation();

			if (lastLocation != null) {
				gpsLoader.startSearch();
			}
		}
	}

	/**
	 * Request code 0 is matched in onActivityResult, which puts the recognized address into the
	 * search field.
	 */
	public void listenVoice(View view) {
		Intent i = new Intent();
		i.setClassName(this,
				"com.lorranix.android.util.VoiceRecognitionActivity");
		startActivityForResult(i, 0);
	}

	/**
	 * Code 0 copies the returned Address's display text into the field. Code 1 means login
	 * succeeded: the menu is reset and home reopens. Anything without RESULT_OK, or any other
	 * code, is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == RESULT_OK) {
			Address a = (Address) data.getSerializableExtra("RETPARAM");
			EditText searchText = (EditText) this
					.findViewById(AppResources.Ids.addressField);
			searchText.setText(a.getDisplayAddress());
			Analytics.trackEvent("01-Main Menu", "Menu Items", "Voice Search");
			Analytics.trackEvent("01-Single line entry", "What was Used", "Voice");
		} else if (resultCode == RESULT_OK && requestCode == 1) {
			currentMenu = null;
			ProjectUtil.openHomeActivity(this);
			finish();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A window feature has to be requested before any content is added to the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Referrer updates reach update(), which rebrands the user. onDestroy removes this
		// observer again.
		ReferrerObservable.getInstance().addObserver(this);

		dataManager = SearchService.getInstanceOrNull();

        locationProvider = new GpsManager(((AppApplication) this.getApplication())
                .locationClient);

        permissionHelper = new PermissionHelper();

		imageLoader = Glide.with(this);
        
        String resX = getString(AppResources.Strings.results_per_page);
        try {
       		resultsPerPage = Integer.parseInt(resX);
        } catch (NumberFormatException ignored) {
        	resultsPerPage = 10;
        }

		// The server's pending dialog is shown before the terms prompt or the deep link is
		// handled.
		showDialogFromResponse();

		boolean requiresTerms = getIntent().getBooleanExtra("termsflag", false);
		Uri deepLinkData = getIntent().getData();
		// When the intent has data, its decoded query wins over the "deeplinkparams" extra.
		String tdeepLinkData = deepLinkData != null ? Uri.decode(deepLinkData
				.getQuery()) : null;
		String xx = tdeepLinkData != null ? tdeepLinkData : getIntent()
				.getStringExtra("deeplinkparams");
		String navigationUrl = getIntent().getStringExtra("url");
		deepLinkParams = ProjectUtil.parseQueryParams(xx);
		brandingSettings = SearchService.getBrandTheme();

		// With the terms flag set, the deep link waits until the terms are accepted and login
		// succeeds.
		if (requiresTerms) {
			showTermsDialog();
		} else {
			ProjectUtil.handleDeepLink(navigationUrl, deepLinkParams, this);
		}

		checkStartupDialogs();

		Response latestXml = dataManager.getLastResponse();
		MainMenu mainMenu = latestXml != null ? latestXml.getMainMenu() : null;
		if (latestXml != null) {
			if (latestXml != null)
				mainMenu = latestXml.getMainMenu();
			// The virgin flag is cleared before the menu loads, so onResume does not build it a
			// second time.
			if (mainMenu != null) {
				mainMenu.setVirgin(false);
				loadMainMenu();
			}
		}
	}

	/**
	 * Clears the static menu, detaches from ReferrerObservable so it no longer calls this
	 * instance, and disposes any pending task.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.finish();
		currentMenu = null;
		ReferrerObservable.getInstance().deleteObserver(this);
		if (pendingTask != null && !pendingTask.isDisposed()) {
			pendingTask.dispose();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with onResume: location updates stop and the listener is detached while the
		// screen is not in front.
		locationProvider.stopLocationUpdates();
		locationProvider.setListener(null);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarding is what lets the callbacks given to permissionHelper.start run.
		if (permissionHelper != null) {
			permissionHelper.onRequestPermissionsResult(requestCode,
					permissions, grantResults);
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		brandingSettings = SearchService.getBrandTheme();
	}

	/**
	 * Reattaches location updates, resets the extra parameters to an empty string, builds the menu
	 * if it is still virgin and reloads the saved-address suggestions.
	 */
	@Override
	public void onResume() {
		super.onResume();
		locationProvider.setListener(this);
		locationProvider.startLocationUpdates();

		DataProvider.extraParams = "";
		Response latestXml = dataManager.getLastResponse();
		MainMenu mainMenu = latestXml != null ? latestXml.getMainMenu() : null;
		if (mainMenu != null && mainMenu.isVirgin())
			loadMainMenu();
		setupAddressField();
	}

	public void onSearch(View view) {
		Logger.log("Go button Clicked");
		// Select the default search option
		int defaultSearchOption = ProjectUtil.getSharedInt(this, "default_view_new");
		Analytics.trackEvent("01-Single line entry", "Where Used", "Home Screen");
		Analytics.trackEvent("01-Search By Country", "Where Used", "Home Screen");
		Analytics.trackEvent("01-Search By Country", "Selected Country ", selectedCountry != null ? selectedCountry : "US");
        int searchType;

		// The search bar layout must be present, or this lookup throws a NullPointerException.
		EditText searchText = (EditText) findViewById(AppResources.Ids.searchBarLayout).findViewById(AppResources.Ids.addressField);
		String input = ProjectUtil.getTrimmedText(searchText);

		if (selectedCountry != null && !"US".equalsIgnoreCase(selectedCountry)) {
            dataManager.clearExtraParams();
			if (selectedProvince != null) {
				String provinceInfo = searchParams.get(selectedProvince);
				// For example, selectedProvince "province" with no "province" entry shows the
				// select-province alert before the city is checked.
				if (provinceInfo == null || provinceInfo.length() < 1) {
					ProjectUtil.showErrorAlertFinish(getString(AppResources.Strings.select_province_city), this, false);
					return;
				}
			}

			String city = searchParams.get("city");
			if (city == null || city.length() < 1) {
				ProjectUtil.showErrorAlertFinish(getString(AppResources.Strings.select_city), this, false);
				return;
			}
            for (Map.Entry entry : searchParams.entrySet())
                dataManager.addExtraParam((String) entry.getKey(), URLEncoder.encode((String) entry.getValue()));
			searchType = 3;
		} else {
			if (input == null || input.length() < 1) {
				listenGPS(view);
				return;
			}

			if ("@CRASH".equals(input)) {
				throw new RuntimeException("You ask me to crash");
			} else if (input.equalsIgnoreCase("@debug")) {
				//open password dialog for developer access
				showDevPasswordDialog();
				return;
			} else {
				Analytics.trackEvent("01-Main Menu", "Menu Items",
						"Single Line Entry");
				Analytics.trackEvent("01-Single line entry", "What was Used", "Keyboard");

				dataManager.clearExtraParams();
				dataManager.setApplicationType("FOR_SALE");
				dataManager.addExtraParam("address", URLEncoder.encode(input));
                ProjectUtil.hideKeyboard(this, searchText);
				searchType = 2;
			}
		}
		ProjectUtil.openAddressSearch(this, searchType, defaultSearchOption, resultsPerPage);
	}

	@Override
	public void onStart() {
		super.onStart();
		// 1800000 ms is 30 minutes, so a return within that time continues the same analytics
		// session. It is paired with onEndSession in onStop.
		new FlurryAgent.Builder().withContinueSessionMillis(1800000L).build(this, getString(AppResources.Strings.flurry_key));
		FlurryAgent.onStartSession(this);
		if (dataManager != null)
			brandingSettings = SearchService.getBrandTheme();
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Observer callback from ReferrerObservable. The update's data, as a string, is sent with the
	 * guid and signature id to rebrand the user.
	 */
	@Override
	public void update(Observable observable, final Object data) {
		SplashSearch loader1 = new SplashSearch(this,
				1,
				getString(AppResources.Strings.msg_branding)) {
			Response search = null;

			protected void onSearchSuccess() {

				boolean brandingApplied = false;
				if (ProjectUtil.applyBrandingAndMenu(search, HomeActivity.this)) {
					brandingApplied = true;
				}

				// When branding was applied, the same intent is started again so the new screen
				// picks up the branding. This instance is not finished here.
				if (brandingApplied) {
					// We've applied a branding, restart the activity to apply
					// branding
					startActivity(getIntent());
				}
			}

			protected void runSearch() {
				search = dataManager
						.rebrandUserWithGuid(data.toString(),
								ProjectUtil.getEmptyValue(HomeActivity.this),
								ProjectUtil.getGuid(HomeActivity.this),
								ProjectUtil.getSignatureAppId(HomeActivity.this));
			}
		};
		loader1.startSearch();
	}

}
