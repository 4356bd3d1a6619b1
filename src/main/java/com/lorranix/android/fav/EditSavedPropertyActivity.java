/*
 * Shows a saved property's listing summary and lets the user edit its notification subscription.
 * onCreate looks up the SavedProperty in AppCache by an intent extra and stores it in the
 * savedProperty field, which every other method reads. populateViews copies the stored
 * NotificationSettings onto the checkboxes and on/off toggle, and bindProperty fills the listing
 * labels, thumbnail and display-block rows. saveSubscription reads the same checkboxes into a JSON
 * body and POSTs it with OkHttp behind a blocking progress dialog. On a 200 or 201 reply,
 * onSaveResponse runs on the UI thread and writes the checkbox states back into savedProperty.
 */
package com.lorranix.android.fav;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.network.ApiClient;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.PositionedCrop;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.DisplayBlock;
import com.lorranix.android.xml.DisplayBlocks;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.ListingId;
import com.lorranix.android.xml.NotificationSettings;
import com.lorranix.android.xml.Property;
import com.lorranix.android.xml.SavedProperty;

import java.io.IOException;
import java.util.Collection;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of SavePropertyActivity that overrides its populate, rebind, save and response hooks;
 * initUi, showSaveError, setEnabledRecursive and updateCheckBoxColors are inherited as they are.
 */
public class EditSavedPropertyActivity extends SavePropertyActivity {
	private static final String TAG = "com.lorranix.android.fav.a";

	/**
	 * Property being edited, taken from AppCache in onCreate and null when the lookup finds
	 * nothing. onSaveResponse changes this object in place, so later populate or rebind calls show
	 * the saved values.
	 */
	SavedProperty savedProperty = null;

	@Override
	protected void rebindViews() {
		// Passes the field to bindProperty, so a null savedProperty leaves the summary views
		// unfilled.
		bindProperty(savedProperty);
	}

	@Override
	protected void populateViews() {
		// A null savedProperty and a property without settings both take the else branch below.
		NotificationSettings notificationSettings = savedProperty != null ? savedProperty.getNotificationSettings()
				: null;

		if(notificationSettings != null) {
			CheckBox instantCheckBox = (CheckBox)findViewById(AppResources.Ids.instantCheckBox);
			CheckBox dailyCheckBox = (CheckBox)findViewById(AppResources.Ids.dailyCheckBox);
			CheckBox weeklyCheckBox = (CheckBox)findViewById(AppResources.Ids.weeklyCheckBox);
			CheckBox emailCheckBox = (CheckBox)findViewById(AppResources.Ids.emailCheckBox);
			CheckBox pushCheckBox = (CheckBox)findViewById(AppResources.Ids.pushCheckBox);
			CheckBox textCheckBox = (CheckBox)findViewById(AppResources.Ids.textCheckBox);

			CheckBox priceChangeCheckBox = (CheckBox)findViewById(AppResources.Ids.priceChangeCheckBox);
			CheckBox openHouseCheckBox = (CheckBox)findViewById(AppResources.Ids.openHouseCheckBox);
			CheckBox offMarketCheckBox = (CheckBox)findViewById(AppResources.Ids.offMarketCheckBox);

			String notificationMethod = notificationSettings.getNotificationMethod();
			// The method string is matched by substring, so "price_change,off_market" checks the
			// first and third boxes and clears open_house; this matches the comma-joined form
			// onSaveResponse stores. A null string leaves the three boxes as they were.
			if(notificationMethod != null) {
				priceChangeCheckBox.setChecked(notificationMethod.contains("price_change"));
				openHouseCheckBox.setChecked(notificationMethod.contains("open_house"));
				offMarketCheckBox.setChecked(notificationMethod.contains("off_market"));
			}

			// The frequency flags are plain booleans and are applied whether or not the strings
			// around them are null.
			instantCheckBox.setChecked(notificationSettings.isInstant());
			dailyCheckBox.setChecked(notificationSettings.isDaily());
			weeklyCheckBox.setChecked(notificationSettings.isWeekly());

			String delivery = notificationSettings.getDelivery();
			// Delivery is matched the same way: "email,sms" checks email and text and clears push.
			// The "sms" token drives textCheckBox.
			if(delivery != null) {
				emailCheckBox.setChecked(delivery.contains("email"));
				pushCheckBox.setChecked(delivery.contains("push"));
				textCheckBox.setChecked(delivery.contains("sms"));
			}

			ToggleButton notification_on_off = (ToggleButton) findViewById(AppResources.Ids.notification_on_off);
			notification_on_off.setChecked(notificationSettings.isActive());

			//Mask the table while notifications are inactive
			findViewById(AppResources.Ids.maskView).setVisibility(notificationSettings.isActive() ? View.GONE : View.VISIBLE);
		} else {
			// With no stored settings the superclass supplies the default checkbox states; the
			// toggle is then forced off and the table masked.
			super.populateViews();

			ToggleButton notification_on_off = (ToggleButton) findViewById(AppResources.Ids.notification_on_off);
			notification_on_off.setChecked(false);

			//Mask the table
			findViewById(AppResources.Ids.maskView).setVisibility(View.VISIBLE);
		}

		//Notification options are enabled only while the mask is hidden
		setEnabledRecursive(findViewById(AppResources.Ids.notificationOptionsLayout), findViewById(AppResources.Ids.maskView).getVisibility() != View.VISIBLE);

		// Runs last so the colours reflect both the checked states and the enabled state set
		// above.
		updateCheckBoxColors();
	}
	
	/**
	 * The parameter shadows the field; rebindViews passes the field. Views are looked up before
	 * the null check, and the early returns leave any view not yet touched in its previous state.
	 */
	protected void bindProperty(SavedProperty savedProperty) {

		TextView pricelbl = (TextView) findViewById(AppResources.Ids.price);
		TextView pricePercentageLbl = (TextView) findViewById(AppResources.Ids.pricePercentage);
		View pricePercentageLayout = (View)findViewById(AppResources.Ids.pricePercentageLayout);

		TextView addrlbl = (TextView) findViewById(AppResources.Ids.street);
		TextView citylbl = (TextView) findViewById(AppResources.Ids.cityState);
		TextView listingIdLbl = (TextView) findViewById(AppResources.Ids.listingId);
		TextView sqftlbl = (TextView) findViewById(AppResources.Ids.homeSize);
		TextView bedlbl = (TextView) findViewById(AppResources.Ids.beds);
		TextView baddlbl = (TextView) findViewById(AppResources.Ids.baths);
		TextView acreslbl = (TextView) findViewById(AppResources.Ids.lotSize);
		TextView lbl_propName = (TextView) findViewById(AppResources.Ids.saveName);
		View lotSizeLayout = (View)findViewById(AppResources.Ids.lotSizeLayout);

		if (savedProperty == null)
			return;

		lbl_propName.setText(savedProperty.getName());

		Property prop = savedProperty.getProp();

		TextView distlbl = (TextView) findViewById(AppResources.Ids.distance);
		TextView status = (TextView) findViewById(AppResources.Ids.propertyStatus);
		View distanceLayout = (View)findViewById(AppResources.Ids.distanceLayout);
		View openHsLayout = (View)findViewById(AppResources.Ids.openHouseLayout);
		TextView openHouseTextView = (TextView)findViewById(AppResources.Ids.openHouseText);
		TextView newListTextView = (TextView)findViewById(AppResources.Ids.newListingText);

		View courtISHLayout = (View)findViewById(AppResources.Ids.courtesyLayout);
		TextView lister = (TextView)findViewById(AppResources.Ids.ResultLister);
		ImageView brLogo = (ImageView)findViewById(AppResources.Ids.ResultBRLogo);
		ImageView propertyThumbnail = (ImageView)findViewById(AppResources.Ids.ResultThumbnail);

		// These three are hidden whenever savedProperty is non-null, even when prop is null, and
		// nothing later in this method shows them again.
		newListTextView.setVisibility(View.GONE);
		openHsLayout.setVisibility(View.GONE);
		pricePercentageLayout.setVisibility(View.GONE);

		// Try to copy attributes from Property to views
		if (prop == null) 
			return;

		Image image = savedProperty.getImage();
		// Reads the watermark flag through savedProperty.getProp(), which is the same object as
		// prop and is non-null here.
		PositionedCrop transformation = ProjectUtil.createCornerMask(this, savedProperty.getProp().getShowWatermark());
		if(image != null) {
			// Width is half the screen width, so a screenWidth of 1080 appends
			// "&width=540&quality=0.5" to the image URL.
			String imageURL = image.getImageURL() + "&width=" + (ProjectUtil.screenWidth / 2) + "&quality=0.5";
			Log.i("Image Download", imageURL);
			// With the disk cache turned off, each bind downloads the thumbnail again; the
			// no_photo placeholder shows until the load ends.
			Glide.with(this)
					.load(imageURL)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.transform(transformation)
					.placeholder(AppResources.Drawables.no_photo)
					.listener(new RequestListener<Drawable>() {
						// Hides the progress overlay on failure; returning false leaves the usual
						// failure handling to Glide.
						@Override
						public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
							findViewById(AppResources.Ids.progressBarLayout).setVisibility(View.GONE);
							return false;
						}

						// Also hides the overlay on success; returning false lets Glide set the
						// drawable into propertyThumbnail itself.
						@Override
						public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
							findViewById(AppResources.Ids.progressBarLayout).setVisibility(View.GONE);
							return false;
						}
					})
					.into(propertyThumbnail);
		}

		DisplayAttributes displayAttributes = prop.getDisplayAttributes();
		// A missing displayAttributes makes each of these null, which hides the matching view
		// further down.
		String displayPrice = displayAttributes != null ? displayAttributes.getDisplayPrice() : null;
		String beds = displayAttributes != null ? displayAttributes.getBeds() : null;
		String baths = displayAttributes != null ? displayAttributes.getBaths() : null;
		String sqft = displayAttributes != null ? displayAttributes.getSqft() : null;
		String acres = displayAttributes != null ? displayAttributes.getAcres() : null;
		String status_ = displayAttributes != null ? displayAttributes.getListingstatus() : null;
		ListingId listingid = displayAttributes != null ? displayAttributes.getListingid() : null;
		String distance = prop.getDistance();

		String street = prop.getStreet();
		// String concatenation never gives null, so whenever prop exists the city label is shown
		// with whatever getCity and getState return.
		String city = prop.getCity() + ", " + prop.getState();
		// Label, value and a trailing space: label "MLS#" and value "123" give "MLS# 123 ".
		String mls = listingid != null ? (listingid.getLabel() + " " + listingid.getValue() + " ") : null;

		if (street!=null) {
			addrlbl.setText(street);
			addrlbl.setVisibility(View.VISIBLE);
		} else {
			addrlbl.setVisibility(View.GONE);
		}
		if (city != null) {
			citylbl.setText(city);
			citylbl.setVisibility(View.VISIBLE);
		} else {
			citylbl.setVisibility(View.GONE);
		}
		
		if(displayPrice!=null){
			pricelbl.setText(displayPrice);
			pricelbl.setVisibility(View.VISIBLE);
		}else{
			pricelbl.setVisibility(View.GONE);
		}
		if(mls!=null){
			listingIdLbl.setText(mls);
			listingIdLbl.setVisibility(View.VISIBLE);
		}else{
			listingIdLbl.setVisibility(View.GONE);
		}

		DisplayBlocks displayBlocks = prop.getDisplayBlocks();
		// Rows are rebuilt from scratch, and removeAllViews stops a rebind from adding duplicates.
		// When displayBlocks is null the earlier rows stay in place.
		if(displayBlocks != null) {
			ViewGroup layout = (ViewGroup)findViewById(AppResources.Ids.basicInfoLayout);
			layout.removeAllViews();
			Collection<DisplayBlock> blocks = displayBlocks.getDisplayBlocks();
			int displayBlockSize = blocks != null ? blocks.size() : 0;
			if(displayBlockSize > 0) {
				for (DisplayBlock block: blocks) {
					View view = View.inflate(this, AppResources.LayoutIds.property_display_block_v1, null);
					TextView labelTextView = (TextView)view.findViewById(AppResources.Ids.label);
					TextView valueTextView = (TextView)view.findViewById(AppResources.Ids.value);
					ImageView imageView = (ImageView)view.findViewById(AppResources.Ids.icon);
					Image icon = block.getIcon();
					String imageURL = icon != null ? icon.getImageURL() : null;
					// An icon URL replaces the text label with an image. dp25 is whatever
					// dpToPx(25.0F) returns; if it returns 75, the URL gains
					// "&width=75&height=75".
					if(imageURL != null && imageURL.length() > 0) {
						int dp25 = ProjectUtil.dpToPx(25.0F);
						imageURL += "&width=" + dp25 + "&height=" + dp25 ;
						Glide.with(this)
								.load(imageURL)
								.into(imageView);
						imageView.setVisibility(View.VISIBLE);
						labelTextView.setVisibility(View.GONE);
					} else {
						imageView.setVisibility(View.GONE);
						labelTextView.setVisibility(View.VISIBLE);
						labelTextView.setText(block.getLabel());
					}

					// The value text is set for every block, with or without an icon.
					valueTextView.setText(block.getValue());

					layout.addView(view);
				}
			}
		}

		if (acres!=null) {
			// The unit string follows a space, e.g. "0.25" plus " " and the acerage_symb text.
			acreslbl.setText(acres + " " + getString(AppResources.Strings.acerage_symb));
			lotSizeLayout.setVisibility(View.VISIBLE);
		} else{
			lotSizeLayout.setVisibility(View.GONE);
		}

		if (status_!=null) {
			status.setText(status_);
			status.setVisibility(View.VISIBLE);
		} else{
			status.setVisibility(View.GONE);
		}

		// Distance and courtesy rows are hidden on this screen whatever the data holds.
		distanceLayout.setVisibility(View.GONE);
		courtISHLayout.setVisibility(View.GONE);
	}

	/**
	 * Reads the current UI state into a JSON body and sends it asynchronously; this method returns
	 * before the reply arrives.
	 */
	@Override
	protected void saveSubscription() {
		// Without a cached property there is nothing to save.
		if (savedProperty == null)
			return;
		NotificationSettings notificationSettings = savedProperty.getNotificationSettings();

		TextView lbl_propName = (TextView) findViewById(AppResources.Ids.saveName);
		ToggleButton notification_on_off = (ToggleButton) findViewById(AppResources.Ids.notification_on_off);
		boolean active = notification_on_off.isChecked();
		// Appending "" turns the label's CharSequence into a String.
		String subscriptionName = lbl_propName.getText() + "";

		String userGuid = ProjectUtil.getGuid(this);

		CheckBox priceChangeCheckBox = (CheckBox)findViewById(AppResources.Ids.priceChangeCheckBox);
		CheckBox openHouseCheckBox = (CheckBox)findViewById(AppResources.Ids.openHouseCheckBox);
		CheckBox offMarketCheckBox = (CheckBox)findViewById(AppResources.Ids.offMarketCheckBox);

		CheckBox instantCheckBox = (CheckBox)findViewById(AppResources.Ids.instantCheckBox);
		CheckBox dailyCheckBox = (CheckBox)findViewById(AppResources.Ids.dailyCheckBox);
		CheckBox weeklyCheckBox = (CheckBox)findViewById(AppResources.Ids.weeklyCheckBox);
		CheckBox emailCheckBox = (CheckBox)findViewById(AppResources.Ids.emailCheckBox);
		CheckBox pushCheckBox = (CheckBox)findViewById(AppResources.Ids.pushCheckBox);
		CheckBox textCheckBox = (CheckBox)findViewById(AppResources.Ids.textCheckBox);

		JSONObject parameters=new JSONObject();
		try {
			// putOpt skips the key when the value is null, so a null user GUID or application type
			// leaves that key out of the body.
			parameters.putOpt("application_snowflake", getString(AppResources.Strings.app_id));
			parameters.putOpt("user_guid", userGuid);
			// With no stored settings an empty snowflake is sent.
			String s = notificationSettings != null ? notificationSettings.getNotificationSubscriptionSnowflake() : "";
			parameters.putOpt("notification_subscription_snowflake", s);
			parameters.putOpt("frequency_instant", instantCheckBox.isChecked());
			parameters.putOpt("frequency_daily", dailyCheckBox.isChecked());
			parameters.putOpt("frequency_weekly", weeklyCheckBox.isChecked());

			parameters.putOpt("email", emailCheckBox.isChecked());
			parameters.putOpt("push", pushCheckBox.isChecked());
			parameters.putOpt("sms", textCheckBox.isChecked());

			parameters.putOpt("active", active);
			parameters.putOpt("subscription_name", subscriptionName);

			// Methods go to the server as a JSON array, e.g. ["price_change","off_market"], but
			// are kept locally as a comma-joined string.
			JSONArray notificationMethodArray = new JSONArray();
			if(priceChangeCheckBox.isChecked()) { notificationMethodArray.put("price_change"); }
			if(openHouseCheckBox.isChecked()) { notificationMethodArray.put("open_house"); }
			if(offMarketCheckBox.isChecked()) { notificationMethodArray.put("off_market"); }
			parameters.put("notification_method", notificationMethodArray);

			parameters.put("notification_type", "saved_property");
			Property prop = savedProperty.getProp();
			// Plain put with a null value removes the key, so subscribe_for_id is left out when
			// prop is null.
			parameters.put("subscribe_for_id", prop != null ? prop.getPropId() : null);
			parameters.putOpt("applicationType", prop != null ? prop.getApplicationType() : null);

			// The dialog cannot be cancelled, so it blocks the screen until a callback dismisses
			// it.
			final ProgressDialog progressDialog=new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setInverseBackgroundForced(false);
			progressDialog.setCanceledOnTouchOutside(false);

			String url = ProjectUtil.getAppTag(this) + "notification/subscription";
			if (ProjectUtil.urlLogEnabled) {
				Log.i("URL", url);
				Log.i("URL parameters", parameters.toString());
			}
			// OkHttp calls these methods on a background thread. A network failure dismisses the
			// dialog and shows the failed_save_subscription message.
			final Callback callback = new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					e.printStackTrace();
					progressDialog.dismiss();
					showSaveError(AppResources.Strings.failed_save_subscription);
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					String json = null;
					try {
						// The dialog is dismissed before the body is read; if the body is not
						// valid JSON the JSONException is caught here and onSaveResponse is never
						// reached.
						progressDialog.dismiss();
						// The body can be read only once; the parsed object and the raw response
						// both go to onSaveResponse.
						json = response.body().string();
						final JSONObject responseObject=new JSONObject(json);
						// onSaveResponse reads and writes views, so it is posted to the UI thread.
						EditSavedPropertyActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onSaveResponse(responseObject, response);
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};

			// POSTs the JSON with the API key from resources, the stored "tgt" preference and the
			// locale tag as headers.
			Request request = new Request.Builder().url(url).post(RequestBody.create(MediaType.parse("application/json"), parameters.toString()))
					.header("X-LORRANIX-API-KEY", getString(AppResources.Strings.sa_api_key))
					.header("X-LORRANIX-TGT", ProjectUtil.getEncryptedPref(ProjectUtil.appContext, "tgt"))
					.header("Accept-Language", ProjectUtil.getLocaleTag()).build();

			// Shown just before enqueue, so a JSONException earlier in the try skips both the
			// dialog and the request.
			progressDialog.show();

			ApiClient.getClient().newCall(request).enqueue(callback);

		} catch (JSONException e) {
			// A JSON build failure is only logged; no request is sent and the user sees nothing.
			Log.i(TAG," JSON Exception ",e);
		}
	}

	@Override
	protected void onSaveResponse(JSONObject responseObject, Response response) {
		// The superclass handles the response first; the local state is updated afterwards.
		super.onSaveResponse(responseObject, response);
		int responseCode=response.code();
		if (responseObject != null) {
			// Only 200 and 201 update savedProperty; any other code, or a null object, leaves it
			// unchanged.
			if (responseCode == 201 || responseCode == 200) { // Success
				NotificationSettings notificationSettings = savedProperty.getNotificationSettings();

				TextView lbl_propName = (TextView) findViewById(AppResources.Ids.saveName);

				// A property that had no settings gets a new object, so the first successful save
				// creates them.
				if(notificationSettings == null) {
					notificationSettings = new NotificationSettings();
				}

				CheckBox instantCheckBox = (CheckBox)findViewById(AppResources.Ids.instantCheckBox);
				CheckBox dailyCheckBox = (CheckBox)findViewById(AppResources.Ids.dailyCheckBox);
				CheckBox weeklyCheckBox = (CheckBox)findViewById(AppResources.Ids.weeklyCheckBox);
				CheckBox emailCheckBox = (CheckBox)findViewById(AppResources.Ids.emailCheckBox);
				CheckBox pushCheckBox = (CheckBox)findViewById(AppResources.Ids.pushCheckBox);
				CheckBox textCheckBox = (CheckBox)findViewById(AppResources.Ids.textCheckBox);

				CheckBox priceChangeCheckBox = (CheckBox)findViewById(AppResources.Ids.priceChangeCheckBox);
				CheckBox openHouseCheckBox = (CheckBox)findViewById(AppResources.Ids.openHouseCheckBox);
				CheckBox offMarketCheckBox = (CheckBox)findViewById(AppResources.Ids.offMarketCheckBox);

				boolean instantNToggle = instantCheckBox.isChecked();
				boolean dailyNToggle = dailyCheckBox.isChecked();
				boolean weeklyNToggle = weeklyCheckBox.isChecked();

				notificationSettings.setInstant(instantNToggle);
				notificationSettings.setDaily(dailyNToggle);
				notificationSettings.setWeekly(weeklyNToggle);

				boolean notifEmailToggle = emailCheckBox.isChecked();
				boolean notifSmsToggle = textCheckBox.isChecked();
				boolean notifPushToggle = pushCheckBox.isChecked();

				StringBuilder deliveryBuilder = new StringBuilder();
				if(notifEmailToggle) {
					deliveryBuilder.append("email");
					deliveryBuilder.append(",");
				}

				if(notifPushToggle) {
					deliveryBuilder.append("push");
					deliveryBuilder.append(",");
				}

				if(notifSmsToggle) {
					deliveryBuilder.append("sms");
					deliveryBuilder.append(",");
				}

				// Drops the trailing comma: "email,sms," (length 10) becomes substring(0, 9) =
				// "email,sms", and an empty builder gives "". The order is always email, push,
				// sms, whatever order the boxes were clicked in.
				String delivery = deliveryBuilder.substring(0,deliveryBuilder.length() > 1 ? deliveryBuilder.length() - 1 : 0);
				notificationSettings.setDelivery(delivery);

				boolean priceChangeToggle = priceChangeCheckBox.isChecked();
				boolean openHouseToggle = openHouseCheckBox.isChecked();
				boolean offMarketToggle = offMarketCheckBox.isChecked();

				StringBuilder notificationMethodBuilder = new StringBuilder();
				if(priceChangeToggle) {
					notificationMethodBuilder.append("price_change");
					notificationMethodBuilder.append(",");
				}

				if(openHouseToggle) {
					notificationMethodBuilder.append("open_house");
					notificationMethodBuilder.append(",");
				}

				if(offMarketToggle) {
					notificationMethodBuilder.append("off_market");
					notificationMethodBuilder.append(",");
				}

				// Same trimming, e.g. only open_house checked gives "open_house," and then
				// "open_house".
				String notificationMethod = notificationMethodBuilder.substring(0,notificationMethodBuilder.length() > 1 ? notificationMethodBuilder.length() - 1 : 0);
				notificationSettings.setNotificationMethod(notificationMethod);

				// Stays "" when the reply has no snowflake key, and that value is then stored and
				// sent on the next save.
				String snowflake = "";
				try {
					snowflake = responseObject.getString("notification_subscription_snowflake");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				notificationSettings.setNotificationSubscriptionSnowflake(snowflake);
				notificationSettings.setSubscriptionName(lbl_propName.getText()+"");
				ToggleButton notification_on_off = (ToggleButton) findViewById(AppResources.Ids.notification_on_off);
				notificationSettings.setActive(notification_on_off.isChecked());

				// The name is saved alongside the settings so a later populate or rebind shows
				// what was submitted.
				savedProperty.setName(lbl_propName.getText() + "");
				savedProperty.setNotificationSettings(notificationSettings);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When checkAppKilled returns true, onCreate stops before reading the cache or building
		// the UI.
		if (ProjectUtil.checkAppKilled(this)) {
			return;
		}

		//Cache
		String chacheParam = getIntent().getStringExtra("chacheParam");
		// The extra key must match the sender's spelling "chacheParam" exactly; if the extra is
		// missing, a null key is passed to the cache.
		savedProperty = (SavedProperty) AppCache.getInstance().get(chacheParam);

		TextView propTitle = (TextView) findViewById(AppResources.Ids.title);
		// Sets the shared title view to the edit-saved-property string resource.
		propTitle.setText(AppResources.Strings.edit_save_prop);

		// initUi runs after savedProperty is set, since the overridden populateViews and
		// rebindViews both read it.
		initUi();
	}
}
