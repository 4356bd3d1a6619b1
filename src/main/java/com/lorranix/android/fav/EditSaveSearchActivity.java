/*
 * Edits a saved search and its notification subscription, taking the SavedSearch from AppCache in
 * onCreate by the "chacheParam" extra before initUi runs. populateViews copies the cached
 * notification settings into the frequency and delivery checkboxes and the on/off toggle, and a
 * visible mask view with disabled options stands for an inactive subscription. rebindViews fills
 * the name and filter text and shows the notification block only when the app config enables it.
 * saveSubscription posts the form as JSON through OkHttp. When the reply is JSON, onSaveResponse
 * runs on the UI thread and, on 200 or 201, writes the accepted values back into the cached
 * SavedSearch, which all these methods share.
 */
package com.lorranix.android.fav;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorranix.android.R;
import com.lorranix.android.network.ApiClient;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.NotificationSettings;
import com.lorranix.android.xml.SavedSearch;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class EditSaveSearchActivity extends SaveSearchActivity {
	/**
	 * Class.toString() puts "class " before the full class name, and that whole string is the log
	 * tag.
	 */
	final static private String TAG = EditSaveSearchActivity.class.toString();
	
	/**
	 * Stays null when the cache has no entry for the key or when onCreate returned early.
	 */
	SavedSearch savedSearch = null;
	


	/**
	 * rebindViews treats a null result and an empty one alike and hides the static filter display
	 * for both.
	 */
	private String getFiltersText() {
		if(savedSearch != null)
			return savedSearch.getSearchInfo();
		return null;
		
	}

	@Override
	protected void populateViews(){
		NotificationSettings notificationSettings = null;
		if(savedSearch != null)
			notificationSettings  = savedSearch.getNotificationSettings();
		if(notificationSettings != null){	
			CheckBox instantCheck = (CheckBox)findViewById(R.id.instantCheckBox);
			CheckBox dailyCheck = (CheckBox)findViewById(R.id.dailyCheckBox);
			CheckBox weeklyCheck = (CheckBox)findViewById(R.id.weeklyCheckBox);
			CheckBox emailCheck = (CheckBox)findViewById(R.id.emailCheckBox);
			CheckBox pushCheck = (CheckBox)findViewById(R.id.pushCheckBox);
			CheckBox textCheck  = (CheckBox)findViewById(R.id.textCheckBox);
						
			instantCheck.setChecked(notificationSettings.isInstant());
			dailyCheck.setChecked(notificationSettings.isDaily());
			weeklyCheck.setChecked(notificationSettings.isWeekly());
			// Delivery is matched by substring, so "email,sms" checks email and text but not push;
			// onSaveResponse writes the same comma-separated form.
			emailCheck.setChecked(notificationSettings.getDelivery().contains("email"));
			pushCheck.setChecked(notificationSettings.getDelivery().contains("push"));
			textCheck.setChecked(notificationSettings.getDelivery().contains("sms"));
			ToggleButton onOffToggle = ((ToggleButton)findViewById(R.id.notification_on_off));
			onOffToggle.setChecked(notificationSettings.isActive());
			findViewById(R.id.maskView).setVisibility(notificationSettings.isActive()?View.GONE:View.VISIBLE);
		}else{
			// With no settings the superclass defaults fill the form, but the toggle is forced off
			// and masked, so the screen opens with notifications inactive.
			super.populateViews();
			((ToggleButton)findViewById(R.id.notification_on_off)).setChecked(false);
			findViewById(R.id.maskView).setVisibility(View.VISIBLE);
		}
		// The options are enabled only when the mask is hidden; reading the visibility back keeps
		// both branches above in agreement.
		setEnabledRecursive(findViewById(R.id.notificationOptionsLayout), findViewById(R.id.maskView).getVisibility() == View.VISIBLE?false:true);
		updateCheckBoxColors();
	}
	
	@Override
	protected void onSaveResponse(JSONObject responseJson, Response response){
		// After the superclass runs, the cached search changes only on a 200 or 201 reply that
		// carried a JSON body.
		super	.onSaveResponse(responseJson, response);
		int responseCode = response.code();
		if(null != responseJson && (responseCode == 201 || responseCode == 200)){
			NotificationSettings notificationSettings = savedSearch .getNotificationSettings();
			TextView saveName = (TextView)findViewById(R.id.saveName);
			// A new settings object is made when none was cached, so the first subscription for
			// this search is still stored.
			if(notificationSettings == null)
				notificationSettings =  new NotificationSettings();
			boolean instant = ((CheckBox)findViewById(R.id.instantCheckBox)).isChecked();
			boolean daily = ((CheckBox)findViewById(R.id.dailyCheckBox)).isChecked();
			boolean weekly = ((CheckBox)findViewById(R.id.weeklyCheckBox)).isChecked();
			boolean email = ((CheckBox)findViewById(R.id.emailCheckBox)).isChecked();
			boolean push = ((CheckBox)findViewById(R.id.pushCheckBox)).isChecked();
			boolean sms = ((CheckBox)findViewById(R.id.textCheckBox)).isChecked();

			notificationSettings.setInstant(instant);
			notificationSettings.setDaily(daily);
			notificationSettings.setWeekly(weekly);	
			StringBuilder deliveryOptions = new StringBuilder();
			if(email) {
				deliveryOptions.append("email");
				deliveryOptions.append(",");
			}
			if(push) {
				deliveryOptions.append("push");
				deliveryOptions.append(",");
			}
			if(sms) {
				deliveryOptions.append("sms");
				deliveryOptions.append(",");
			}
			// Drops the trailing comma: email and sms give "email,sms," (10 characters), which is
			// cut to "email,sms"; with nothing checked the length is 0 and the result is "".
			notificationSettings.setDelivery(deliveryOptions.substring(0, deliveryOptions.length() > 1?(deliveryOptions.length() - 1):0));
			notificationSettings.setSubscriptionName(""+saveName.getText());
			String subSnowflake = "";
			try {
				// getString throws when the key is missing, and the catch keeps the empty default.
				subSnowflake = responseJson.getString("notification_subscription_snowflake");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			notificationSettings.setNotificationSubscriptionSnowflake(subSnowflake);
			notificationSettings.setActive(((ToggleButton)findViewById(R.id.notification_on_off)).isChecked());
			
			// Name and settings are written only after the server accepted the save, so until then
			// the cached search still holds the previous values.
			savedSearch.setName(""+saveName.getText());
			savedSearch.setNotificationSettings(notificationSettings);
		}
	}

	@Override
	protected void rebindViews() {
		TextView saveName = (TextView)findViewById(R.id.saveName);
		TextView filterDisplay = (TextView)findViewById(R.id.filtersDisplay);
		String saveNameTxt = savedSearch != null? savedSearch.getName() : "";
		String filterText = getFiltersText();
		
		// A non-null saveName field from the superclass takes precedence over the cached name.
		saveName.setText(this.saveName!= null ? this.saveName: saveNameTxt);
		if (filterText != null && filterText.length() > 0) {
			filterDisplay.setText(filterText);
			findViewById(R.id.staticDisplay).setVisibility(View.VISIBLE);
		}
		else
			findViewById(R.id.staticDisplay).setVisibility(View.GONE);
		String notificationsEnabledVal = ProjectUtil.appConfig.getValue("NOTIFICATIONS_ENABLED");
		// The block shows only for the value "true" in any case; a null or any other value hides
		// it.
		if(!"true".equalsIgnoreCase(notificationsEnabledVal))
			findViewById(R.id.notificationConfigLayout).setVisibility(View.GONE);
		else
			findViewById(R.id.notificationConfigLayout).setVisibility(View.VISIBLE);
	}

	@Override
	protected void saveSubscription(){
		// Without a cached search there is nothing to save.
		if (savedSearch == null)
			return;
		NotificationSettings notificationSettings = savedSearch	.getNotificationSettings();
		TextView saveName = (TextView)findViewById(R.id.saveName);
		boolean onOrOff = ((ToggleButton)findViewById(R.id.notification_on_off)).isChecked();
		String subscriptionName = ""+saveName.getText();
		String userGuiid = ProjectUtil.getGuid(this);
		boolean instant = ((CheckBox)findViewById(R.id.instantCheckBox)).isChecked();
		boolean daily = ((CheckBox)findViewById(R.id.dailyCheckBox)).isChecked();
		boolean weekly = ((CheckBox)findViewById(R.id.weeklyCheckBox)).isChecked();
		boolean email = ((CheckBox)findViewById(R.id.emailCheckBox)).isChecked();
		boolean push = ((CheckBox)findViewById(R.id.pushCheckBox)).isChecked();
		boolean sms = ((CheckBox)findViewById(R.id.textCheckBox)).isChecked();
		// The typed name goes out as subscription_name and the cached name as
		// old_subscription_name; the cached name is replaced only in onSaveResponse, so here it
		// still holds the previous name.
		JSONObject params = new JSONObject();
		try {
			params.putOpt("application_snowflake", getString(R.string.app_id));
			params.putOpt("user_guid", userGuiid);
			params.putOpt("notification_subscription_snowflake", 
					notificationSettings != null ? notificationSettings.getNotificationSubscriptionSnowflake() : "");
			params.putOpt("frequency_instant", instant);
			params.putOpt("frequency_daily", daily);
			params.putOpt("frequency_weekly", weekly);
			params.putOpt("email", email);
			params.putOpt("push", push);
			params.putOpt("sms", sms);
			params.putOpt("active", onOrOff);
			params.putOpt("subscription_name", subscriptionName);
			params.putOpt("searchInfo", savedSearch.getSearchInfo());
			params.putOpt("old_subscription_name", savedSearch.getName());
			params.put("notification_type", "saved_search");
			params.putOpt("applicationType", savedSearch.getApplicationType());
			// The dialog cannot be cancelled by back or by touch, so it stays up until one of the
			// callbacks dismisses it.
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setInverseBackgroundForced(false);
			progressDialog.setCanceledOnTouchOutside(false);
			final JSONObject parameters = params;
			String notificationServiceURL = ProjectUtil.getAppTag(this) + "notification/subscription";
			if(ProjectUtil.urlLogEnabled) {
				Log.i("URL", notificationServiceURL);
				Log.i("URL parameters", parameters.toString());
			}
			Callback cb = new Callback() {
				@Override
				public void onFailure(final okhttp3.Call arg1, IOException arg2) {
					progressDialog.dismiss();
					arg2.printStackTrace();
					showSaveError(R.string.failed_save_subscription);
				}

				@Override
				public void onResponse(final okhttp3.Call arg1, final Response response) throws IOException {
					// This runs on the network thread; parsing happens here, and onSaveResponse
					// touches views, so it is posted to the UI thread.
					// The dialog is dismissed before the body is read so a failed read or a
					// non-JSON body still clears it.
					progressDialog.dismiss();
					// string() reads the whole body into memory.
					String strResponse = response.body().string();
					try {
						final JSONObject json = new JSONObject(strResponse);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								onSaveResponse(json, response);
							}
						});                     
					} catch (JSONException e) {
						e.printStackTrace();
					}                                       
				}                       
			};
			// Carries the app API key from resources, the tgt value from encrypted preferences and
			// the current locale tag.
			Request request = new Request.Builder()
			.url(notificationServiceURL)
			.post(RequestBody.create(MediaType.parse("application/json"), parameters.toString()))
			.header("X-LORRANIX-API-KEY", getString(R.string.sa_api_key))
			.header("X-LORRANIX-TGT", ProjectUtil.getEncryptedPref(ProjectUtil.appContext, "tgt"))
			.header("Accept-Language", ProjectUtil.getLocaleTag())
			.build();
			// Shown only after the payload and request were built, so a JSONException thrown above
			// never leaves a dialog on screen.
			progressDialog.show();
			ApiClient.getClient().newCall(request).enqueue(cb);				
		} catch (JSONException e1) {
			Log.i(TAG, " JSON Exception ", e1);
		}		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops here when checkAppKilled reports a restart, so the cache lookup does not run with
		// lost state.
		if(ProjectUtil.checkAppKilled(this))
			return;
		Intent intent = getIntent();
		String cacheKey = intent.getStringExtra("chacheParam");
		savedSearch = (SavedSearch)AppCache.getInstance().get(cacheKey);
		((TextView)findViewById(R.id.title)).setText(R.string.edit_save_search);
		initUi();
	}

}
