/*
 * A screen that lets the user name the current search and save it, optionally with notification
 * frequency and delivery choices. populateViews sets each option's visibility and default from app
 * config. Each onResume refills the name, the query text and the notification toggle through
 * rebindViews. saveSubscription checks for a name and then takes one of two paths: with
 * notifications enabled it posts a JSON subscription through OkHttp and hands the parsed reply to
 * onSaveResponse on the UI thread; otherwise it runs a SplashSearch task that calls
 * themeManager.saveSearch. searchParams, saveName, themeManager and brandCode come from the parent
 * class and are read here.
 */
package com.lorranix.android.fav;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorranix.android.api.DataProvider;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.network.ApiClient;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.ProjectUtil;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveSearchActivity extends SaveSearchActivity2 {
	private static final String LOG_TAG = SaveSearchActivity.class.getName();
	
	/**
	 * Returns the query of searchParams, or null when there are no search params.
	 */
	private String getFiltersText() {
		String filteredText = null;
        if(searchParams != null) {
        	filteredText = searchParams.getQuery();
        }
        return filteredText;
	}
	
	/**
	 * Gives the same value as getFiltersText: the query of searchParams, or null.
	 */
	private String getSearchName() {
		String filteredText = null;
        if(searchParams != null) {
        	filteredText = searchParams.getQuery();
        }
        return filteredText;
	}
	
	/**
	 * Hands the save-search layout id to the parent constructor.
	 */
	public SaveSearchActivity() {
		super(AppResources.LayoutIds.save_search_screen);
	}
	
    /**
     * Every config flag here is enabled only when its value equals "true", ignoring case, so a
     * missing value (null) gives unchecked or GONE. For example, "TRUE" shows a box, while an
     * absent key hides it.
     */
    @Override
    protected void populateViews() {
    	
    	ToggleButton notificationOnOff = (ToggleButton) this.findViewById(AppResources.Ids.notification_on_off);
    	boolean defaultNotificationsOn = "true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATIONS_DEFAULT_SEARCH"));
    	notificationOnOff.setChecked(defaultNotificationsOn);
    	
    	CheckBox instantCheckBox = (CheckBox) this.findViewById(AppResources.Ids.instantCheckBox);
    	CheckBox dailyCheckBox = (CheckBox) this.findViewById(AppResources.Ids.dailyCheckBox);
    	CheckBox weeklyCheckBox = (CheckBox) this.findViewById(AppResources.Ids.weeklyCheckBox);
    	
    	// The ALLOW_* keys decide whether each option is visible; separate keys below set its
    	// checked default. saveSubscription reads isChecked whether or not a box is visible.
    	int v = ("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALLOW_FREQUENCY_INSTANT_SEARCH")) ? View.VISIBLE : View.GONE);
    	instantCheckBox.setVisibility(v);
    	v = ("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALLOW_FREQUENCY_DAILY_SEARCH")) ? View.VISIBLE : View.GONE);
    	dailyCheckBox.setVisibility(v);
    	v = ("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALLOW_FREQUENCY_WEEKLY_SEARCH")) ? View.VISIBLE : View.GONE);
    	weeklyCheckBox.setVisibility(v);
    	
    	boolean defaultValue = "true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_FREQUENCY_INSTANT_SEARCH"));
    	instantCheckBox.setChecked(defaultValue);
    	defaultValue = "true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_FREQUENCY_DAILY_SEARCH"));
    	dailyCheckBox.setChecked(defaultValue);
    	defaultValue = "true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_FREQUENCY_WEEKLY_SEARCH"));
    	weeklyCheckBox.setChecked(defaultValue);
    	
    	CheckBox emailCheckBox = (CheckBox) this.findViewById(AppResources.Ids.emailCheckBox);
    	CheckBox pushCheckBox = (CheckBox) this.findViewById(AppResources.Ids.pushCheckBox);
    	CheckBox textCheckBox = (CheckBox) this.findViewById(AppResources.Ids.textCheckBox);
    	v = ("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALLOW_DELIVERY_EMAIL_SEARCH")) ? View.VISIBLE : View.GONE);
    	emailCheckBox.setVisibility(v);
    	v = ("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALLOW_DELIVERY_PUSH_SEARCH")) ? View.VISIBLE : View.GONE);
    	pushCheckBox.setVisibility(v);
    	v = ("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALLOW_DELIVERY_TEXT_SEARCH")) ? View.VISIBLE : View.GONE);
    	textCheckBox.setVisibility(v);
    	
    	defaultValue = "true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_DELIVERY_EMAIL_SEARCH"));
    	emailCheckBox.setChecked(defaultValue);
    	defaultValue = "true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_DELIVERY_PUSH_SEARCH"));
    	pushCheckBox.setChecked(defaultValue);
    	defaultValue = "true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_DELIVERY_TEXT_SEARCH"));
    	textCheckBox.setChecked(defaultValue);
        
        // Runs after every checked state is set, so it sees the final defaults.
        updateCheckBoxColors();
    }
    
    /**
     * Called from each onResume. This re-sets the name field and the toggle, replacing what the
     * user changed before leaving the screen.
     */
    protected void rebindViews() {    	
        populateFields();
        updateNotificationSubscriptionUI();
    }
    
    @Override
	protected void saveSubscription() {
		final TextView saveField = (TextView) this.findViewById(AppResources.Ids.saveName);
        final ToggleButton notificationOnOff = (ToggleButton) this.findViewById(AppResources.Ids.notification_on_off);
        final boolean isFrequencySliderOn = notificationOnOff.isChecked();
        final boolean notificationsEnabled = "true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATIONS_ENABLED"));
        // Concatenating with "" turns the field's CharSequence into a String. A blank field has
        // length 0 and stops here with an alert.
        final String saveName1 = "" + saveField.getText();
    	if( saveName1 == null || saveName1.length() <= 0)
        {
            // Show no sac name error
            ProjectUtil.showErrorAlertFinish(getString(AppResources.Strings.no_savename_error), this, false);
            return;
        }
    	
    	// With notifications enabled the save goes to the subscription endpoint; otherwise the
    	// else branch saves through themeManager.
    	if(notificationsEnabled) {
    		final String guid = ProjectUtil.getGuid(this);
    		
    		boolean frequencyInstantSearch = false;
    		boolean frequencyDailySearch = false;
    		boolean frequencyWeeklySearch = false;
    		boolean deliveryEmailSearch = false;
    		boolean deliveryPushSearch = false;
    		boolean deliveryTextSearch = false;
    		final String saveName = saveName1;
    		// With the toggle off, all six flags stay false, so the request still goes out with
    		// every frequency and delivery set to false.
    		if(isFrequencySliderOn) {
    			final CheckBox instantCheckBox = (CheckBox) this.findViewById(AppResources.Ids.instantCheckBox);
    	    	final CheckBox dailyCheckBox = (CheckBox) this.findViewById(AppResources.Ids.dailyCheckBox);
    	    	final CheckBox weeklyCheckBox = (CheckBox) this.findViewById(AppResources.Ids.weeklyCheckBox);
    			
    			frequencyInstantSearch = instantCheckBox.isChecked();
    			frequencyDailySearch = dailyCheckBox.isChecked();
    			frequencyWeeklySearch = weeklyCheckBox.isChecked();
    			
    			final CheckBox emailCheckBox = (CheckBox) this.findViewById(AppResources.Ids.emailCheckBox);
    	    	final CheckBox pushCheckBox = (CheckBox) this.findViewById(AppResources.Ids.pushCheckBox);
    	    	final CheckBox textCheckBox = (CheckBox) this.findViewById(AppResources.Ids.textCheckBox);
    			
    	    	deliveryEmailSearch = emailCheckBox.isChecked();
    	    	deliveryPushSearch = pushCheckBox.isChecked();
    	    	deliveryTextSearch = textCheckBox.isChecked();
	    	}
    		
			// putOpt skips null values, so a null guid is simply left out of the body.
			final JSONObject json = new JSONObject();
	        try {
				json.putOpt("application_snowflake", getString(AppResources.Strings.app_id));
				json.putOpt("user_guid", guid);
				json.putOpt("frequency_instant", frequencyInstantSearch);
				json.putOpt("frequency_daily", frequencyDailySearch);
				json.putOpt("frequency_weekly", frequencyWeeklySearch);
				json.putOpt("email", deliveryEmailSearch);
				json.putOpt("push", deliveryPushSearch);
				json.putOpt("sms", deliveryTextSearch);
		        
	            Map<String, String> searchFilters = null;
	            if(searchParams != null) {
	            	searchFilters = searchParams.getFilters();
    	        }
	            
	            
	            // Each filter becomes a top-level key. A filter named like a fixed key, such as
	            // "push", replaces that boolean. The keys written after this loop
	            // (subscription_name, searchInfo, notification_type, applicationType) override any
	            // filter of the same name.
	            if(searchFilters != null && searchFilters.size() > 0) {
	            	for (Map.Entry<String, String> e : searchFilters.entrySet()) {
        	            json.putOpt(e.getKey(), e.getValue());
        	        }
	            }
	            
	            json.putOpt("subscription_name", saveName);
	            // searchInfo is an empty string when there are no search params.
	            json.putOpt("searchInfo", searchParams != null ? searchParams.getQuery() : "");
	            json.put("notification_type", "saved_search");
	            // applicationType is read back from the filters and is left out when that filter
	            // is absent.
	            json.putOpt("applicationType", searchFilters != null ? searchFilters.get("applicationType") : null);
	            
		    	// The dialog can't be dismissed by the user; only the callback closes it. It is
		    	// shown just before the call is queued.
		    	final ProgressDialog progressDialog = new ProgressDialog(this);
		    	progressDialog.setIndeterminate(true);
		    	progressDialog.setCancelable(false);
		    	progressDialog.setInverseBackgroundForced(false);
		    	progressDialog.setCanceledOnTouchOutside(false);
		    	
		    	// The endpoint path is appended directly to the app tag, so the tag must supply
		    	// the base URL with its trailing separator.
		    	String url = ProjectUtil.getAppTag(this) + "notification/subscription";
        	    if(ProjectUtil.urlLogEnabled) {
    	            Log.i("URL", url);
    	            Log.i("URL parameters", json.toString());
    	        }
    	        
    	        // OkHttp calls these methods off the main thread. UI work in onResponse is
    	        // therefore posted with runOnUiThread.
    	        Callback callback = new Callback() {
    	        	
    	        	@Override
    	            public void onResponse(Call arg0, final Response response) throws IOException {
    	        		progressDialog.dismiss();
    	        		// The body is read in full here. A reply that is not a JSON object only
    	        		// has its stack trace printed, and onSaveResponse is not called.
    	        		final String responseText = response.body().string();
    	            	
    	            	try {
	            	    	final JSONObject json = new JSONObject(responseText);
    	            		SaveSearchActivity.this.runOnUiThread(new Runnable() {
    		    	        	public void run() {
    		                        onSaveResponse(json, response);
    		    	        	}
    		    	        });
		                } catch(JSONException e) {
		                	e.printStackTrace();
		    	
    	            	}
    	                
    	            }
    	        	
    	        	@Override
    	            public void onFailure(Call arg0, IOException exception) {
    	        		// Network failure dismisses the dialog, logs, and shows the generic save
    	        		// error to the user.
    	        		progressDialog.dismiss();
    	        		exception.printStackTrace();
    	        		showSaveError(AppResources.Strings.problem_save_search);
    	            }
    	        };

    	        // The request carries the API key, the "tgt" value from encrypted preferences and
    	        // the device locale as headers.
    	        Request jsonObject = new Request.Builder()
		        .url(url)
		        .post(RequestBody.create(MediaType.parse("application/json"), json.toString()))
		        .header("X-LORRANIX-API-KEY", getString(AppResources.Strings.sa_api_key))
		        .header("X-LORRANIX-TGT", ProjectUtil.getEncryptedPref(ProjectUtil.appContext, "tgt"))
		        .header("Accept-Language",ProjectUtil.getLocaleTag())
		        .build();
    	        
    	        progressDialog.show();
    	        // enqueue returns at once, and the save finishes in the callback.
    	        ApiClient.getClient().newCall(jsonObject).enqueue(callback);
	            
	            
			} catch (JSONException e) {
				Log.i(LOG_TAG, " JSON Exception ", e);
			}
	        
	    	
    		
    	} else {
    		// runSearch stores the string returned by themeManager.saveSearch in result, and
    		// onSearchSuccess reads it afterwards.
    		SplashSearch searchTask = new SplashSearch(this, 1, getString(AppResources.Strings.save_search), false) {
        		String result = null;
        		
        		@Override
        		protected void onSearchSuccess() {
        			// A non-empty result is itself shown as the message, with useParent true.
        			// Otherwise the DataProvider error is shown, then the generic save error, both
        			// with useParent false.
        			String errorMessage = result;
        			boolean useParent = true;
                    if(errorMessage == null || errorMessage.length() <= 0) {
                        errorMessage = (DataProvider.getErrorMessage());
                        useParent = false;
                        if(errorMessage == null || errorMessage.length() <= 0)
                        {
                            // Fall back to the generic save error
                            errorMessage = SaveSearchActivity.this.getString(AppResources.Strings.problem_save_search);
                        }
                    }
                    ProjectUtil.showErrorAlertFinish(errorMessage, SaveSearchActivity.this, useParent);
        		}

        		@Override
        		protected void runSearch() {
        			result = themeManager.saveSearch(saveName1, brandCode);
        		} 
        		
        	};
        	searchTask.startSearch();
    	}
        
	}
    
    
    
    /**
     * A saveName already held by the parent takes precedence over the query as the prefilled name.
     */
    protected void populateFields() {
    	TextView saveField = (TextView) this.findViewById(AppResources.Ids.saveName);
        TextView filtersDisplay = (TextView) this.findViewById(AppResources.Ids.filtersDisplay);
        String madeSearchName = getSearchName();
        String filtersText = getFiltersText();
        
        
        saveField.setText(saveName != null ? saveName: madeSearchName);
        
        // The query text and its label appear only when the query is non-empty; a null or empty
        // query hides the label.
        if(filtersText != null && filtersText.length() > 0)
        {
        	filtersDisplay.setText(filtersText);
            this.findViewById(AppResources.Ids.staticDisplay).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(AppResources.Ids.staticDisplay).setVisibility(View.GONE);
        }
        
        // The toggle goes back to its configured default on every call, so a choice made before
        // leaving the screen is lost on return.
        ToggleButton notificationOnOff = (ToggleButton) this.findViewById(AppResources.Ids.notification_on_off);
    	boolean defaultNotificationsOn = "true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATIONS_DEFAULT_SEARCH"));
    	notificationOnOff.setChecked(defaultNotificationsOn);
    	
    	// The notification options appear only when NOTIFICATIONS_ENABLED is "true". This matches
    	// the branch taken in saveSubscription.
    	if(!"true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATIONS_ENABLED"))) {
    		this.findViewById(AppResources.Ids.notificationConfigLayout).setVisibility(View.GONE);
    	} else {
    		this.findViewById(AppResources.Ids.notificationConfigLayout).setVisibility(View.VISIBLE);
    	}
    	
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When checkAppKilled reports true, setup stops before initUi, so no views are prepared.
        if(ProjectUtil.checkAppKilled(SaveSearchActivity.this))
        {
            return;
        }

        initUi();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
        rebindViews();
    }


}
