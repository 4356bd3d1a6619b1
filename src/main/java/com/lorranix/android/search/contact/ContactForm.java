/*
 * Runs a branded contact screen. It loads a draft email from the search service, lets the user
 * edit name, email, confirmation email, phone and notes, and submits them as a lead. onCreate
 * themes the views from the BrandTheme, reads the intent extras and calls loadEmail, whose
 * SplashSearch fetches the draft and hands it to populateFields. onSend runs validateForm and then
 * submitMessage; its success path goes through onCancel, which opens the email-sending screen with
 * the draft rebuilt from the fields. The email field is shared state that submitMessage and
 * onCancel both read, so it has to be loaded first. Subclasses swap the layout and override
 * filling, validation, submission and cancel.
 */
package com.lorranix.android.search.contact;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.config.AppResources.Drawables;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.config.AppResources.Strings;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Response;

public class ContactForm extends AppActivity
{

	/**
	 * Read by onCreate. Subclass constructors overwrite it after this initializer runs, so their
	 * layout is the one that gets inflated.
	 */
	protected int layoutId = AppResources.LayoutIds.contact_form;
	/**
	 * Comes from the "propid" extra; a value longer than two characters makes loadEmail use the
	 * listing-specific request.
	 */
	protected String propId;
	protected String toAddress;
	protected String brandCode;
	protected String origin;
	protected SearchService apiClient;
	/**
	 * Draft returned by the service. It stays null until loadEmail's search succeeds, and
	 * submitMessage calls getTrackingParams on it.
	 */
	protected Email email;
	/**
	 * Never null once onCreate has read the extras: a missing extra becomes an empty string before
	 * it is appended after "form=true&".
	 */
	protected String requestType;
	protected BrandTheme brandConfig;

	/**
	 * Fetches the draft only when none is held; a draft already present goes straight into the
	 * fields without a request.
	 */
	private void loadEmail()
	{
		SplashSearch splashSearch = new SplashSearch(this)
		{

			@Override
			protected void runSearch()
			{
				Response response;
				// A propId of "12" (length 2) still takes the general branch, while "123" takes
				// the listing branch along with the brand code.
				if(propId!=null&&propId.length()>2)
				{
					response = apiClient.getEmailListingBroker(propId, "form=true&" + requestType, brandCode);					
				}
				else
				{
					response = apiClient.getEmailBroker("form=true&" + requestType);										
				}
				// A null response leaves email null, and populateFields then returns without
				// touching the views.
				if(response!=null)
				{
					email = response.getEmail();
				}
			}

			@Override
			protected void onSearchSuccess()
			{
				populateFields(email);
			}

		};
		if (email==null)
		{
			splashSearch.startSearch();
		}
		else
		{
			populateFields(email);
		}
	}

	private void buildEmailBody()
	{
		if (email == null)
		{
			return;
		}
		EditText emailText = (EditText) findViewById(Ids.email);
		EditText nameText = (EditText) findViewById(Ids.name);
		EditText phoneText = (EditText) findViewById(Ids.phone);
		EditText editNotes = (EditText) findViewById(Ids.editNotes);
		String name = ProjectUtil.getTrimmedText(nameText);
		String phone = ProjectUtil.getTrimmedText(phoneText);
		String email2 = ProjectUtil.getTrimmedText(emailText);
		String message = ProjectUtil.getTrimmedText(editNotes);
		email.setBody("\nName:" + name + "\nemail:" + email2 + "\nPhone:" + phone + "\n\n" + message);
}

	/**
	 * Colours the header bar and loads its brand image, sized to the screen width and
	 * ProjectUtil's large image size. Layouts without a HeaderBar skip all of it.
	 */
	protected void loadHeader()
	{
		ViewGroup headerBar = (ViewGroup)findViewById(Ids.HeaderBar);
		if (headerBar!=null)
		{
			brandConfig = SearchService.getBrandTheme();
			if (brandConfig !=null)
			{
				headerBar.setBackgroundColor(brandConfig.getHeaderColor());
				ImageView headerImage = (ImageView)headerBar.findViewById(Ids.headerimage);
				String imageUrl = brandConfig.getImageUrl()+ "&width=" + ProjectUtil.screenWidth + "&height=" + ProjectUtil.getLargeImageSize();

				if(ProjectUtil.urlLogEnabled)
				{
					Log.i("URL", imageUrl);
				}
				// Shows the login_header drawable until the image arrives; skipMemoryCache makes
				// each load bypass Glide's in-memory cache.
				Glide
					.with(this)
					.load(imageUrl)
					.placeholder(Drawables.login_header)
					.skipMemoryCache(true)
					.into(headerImage);
			}
		}
	}

	/**
	 * Copies the draft's name, phone, reply-to address and body into the form. The reply-to
	 * address fills both the email and confirmation fields, so they start out matching.
	 */
	protected void populateFields(Email email)
	{
		if (email == null)
		{
			return;
		}
		EditText editNotes = (EditText) findViewById(Ids.editNotes);
		EditText nameText = (EditText) findViewById(Ids.name);
		EditText emailText = (EditText) findViewById(Ids.email);
		EditText cemailText = (EditText) findViewById(Ids.cemail);
		EditText phoneText = (EditText) findViewById(Ids.phone);
		String foundName = email.getName();
		String foundPhone = email.getPhone();
		String foundEmail = email.getReplyTo();

		if (foundName == null)
		{
			foundName = "";
		}
		// A missing phone shows the app's empty placeholder text; the later null check covers a
		// placeholder that is itself null.
		if (foundPhone == null)
		{
			foundPhone = ProjectUtil.getEmptyPlaceholder(this);
		}
		if (foundEmail == null)
		{
			foundEmail = "";
		}

		if (foundPhone == null)
		{
			foundPhone = "";
		}
		if (foundName == null)
		{
			foundName = "";
		}
		
		phoneText.setText(foundPhone);
		nameText.setText(foundName);
		editNotes.setText(email.getBody());
		emailText.setText(foundEmail);
		cemailText.setText(foundEmail == null ? "" : foundEmail);

	}

	/**
	 * Posts the lead through trackLead with each argument preformatted as key=value, or as an
	 * empty string when the field is blank; only the message is encoded. Needs a loaded draft for
	 * its tracking parameters.
	 */
	protected void submitMessage(final String name, final String phone, final String email, final String message)
	{
		SplashSearch splashSearch = new SplashSearch(this, 1, getString(AppResources.Strings.submitting_form))
		{
			Response response = null;
			@Override
			protected void runSearch()
			{
				response = apiClient.trackLead(
						name.length()>0?"name="+ name:"",
						phone.length()>0?"phone="+phone:"",
						email.length()>0?"email="+email:"",					
						message.length()>0?"message="+ProjectUtil.encodeUtf8(message):"",
						propId!=null&&propId.length()>0?"propId="+propId:"",
						ContactForm.this.email.getTrackingParams(),
						"origin="+origin,
						"leadBrand="+brandCode
						);					
			}

			// The response content is not inspected here. Success hands over to onCancel, whose
			// buildEmailBody replaces the body just set with the labelled summary.
			@Override
			protected void onSearchSuccess()
			{
				ContactForm.this.email.setBody(message);
				ContactForm.this.onCancel(null);
			}
		};

		splashSearch.startSearch();
	}

	protected boolean validateForm()
	{
		EditText emailText = (EditText) findViewById(Ids.email);
		EditText cemailText = (EditText) findViewById(Ids.cemail);
		EditText phoneText = (EditText) findViewById(Ids.phone);
		// Attached on every validation pass, so touching a flagged field clears its error.
		emailText.setOnTouchListener(touchListener);
		cemailText.setOnTouchListener(touchListener);
		phoneText.setOnTouchListener(touchListener);
		int error = 0;
		String phone = ProjectUtil.getTrimmedText(phoneText);
		String email = ProjectUtil.getTrimmedText(emailText);
		String cemail = ProjectUtil.getTrimmedText(cemailText);

		if (email == null || email.length() < 1)
		{
			emailText.requestFocus();
			error = Strings.email_req;
			((TextView) emailText).setError(getString(error));
			return false;
		}

		if (!ProjectUtil.isValidEmail(email))
		{
			emailText.requestFocus();
			error = Strings.email_invalid;
			((TextView) emailText).setError(getString(error));
			return false;
		}
		if (!email.equals(cemail))
		{
			cemailText.requestFocus();
			error = Strings.conf_email_invalid;
			((TextView) cemailText).setError(getString(error));
			return false;
		}
		// An empty phone passes; only a non-empty one is checked.
		if (phone!=null&&phone.length()>0&&!ProjectUtil.isValidPhone(phone))
		{
			phoneText.requestFocus();
			error = Strings.phone_invalid;
			((TextView) phoneText).setError(getString(error));
			return false;
		}
		return true;
	}

	/**
	 * Rebuilds the draft body from the fields, then replaces this screen with the SendEmail
	 * activity, passing the recipient, request type, draft and, when present, the property id.
	 * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing SendEmail in the task and
	 * reuses it instead of stacking another.
	 */
	public void onCancel(View view)
	{
		buildEmailBody();
		Intent intent = new Intent();
		intent.setClassName(this, "com.lorranix.android.util.SendEmail");
		intent.putExtra("to",toAddress);
		intent.putExtra("requestType",requestType);
		intent.putExtra("email",email);
		if (propId != null)
			intent.putExtra("propid", propId);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ContactForm.this.startActivity(intent);
		ContactForm.this.finish();

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Stops setup, before any layout is set, when ProjectUtil reports the app was killed.
		if(ProjectUtil.checkAppKilled(this))
		{
			return;
		}
		// Must come before setContentView, because requesting a window feature after the content
		// is set throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutId);
		brandConfig = SearchService.getBrandTheme();
		// Without a theme the screen keeps its bare layout: no styling, no service client, no
		// extras and no draft load.
		if (brandConfig==null)
		{
			return;
		}
		loadHeader();
		Button send = (Button)findViewById(Ids.send);
		Button cancel = (Button)findViewById(Ids.cancel);
		TextView textView1 = (TextView)findViewById(Ids.textView1);
		TextView textLabel = (TextView)findViewById(Ids.textLabel);
		View screen = findViewById(Ids.screen);
		screen.setBackgroundColor(brandConfig.getSecondaryColor());
		textView1.setTextColor(brandConfig.getTextColor2());
		textLabel.setTextColor(brandConfig.getTextColor2());
		// Color.parseColor throws IllegalArgumentException if the branding strings are not valid
		// colour strings.
		int headerColor = Color.parseColor(brandConfig.getBranding().getHeaderColor());
		int headerTextColor = Color.parseColor(brandConfig.getBranding().getHeaderTextColor());
		send.setTextColor(headerTextColor);
		cancel.setTextColor(headerTextColor);		
		
		// Each button gets its own drawable instance: a header-coloured fill with a 10-pixel
		// border in the header text colour.
		GradientDrawable gd = new GradientDrawable();
		GradientDrawable gd2 = new GradientDrawable();
		gd.setColor(headerColor);
		gd2.setColor(headerColor);
		gd.setStroke(10, headerTextColor);
        gd2.setStroke(10, headerTextColor);
        cancel.setBackgroundDrawable(gd);
        send.setBackgroundDrawable(gd2);
		// Reuses an existing service client, or else creates one from the application context.
		apiClient = SearchService.getInstanceOrNull();
		if (apiClient == null)
		{
		
			apiClient = SearchService.getInstance(getApplicationContext());

		}

		propId = getIntent().getStringExtra("propid");
		origin = getIntent().getStringExtra("origin");
		brandCode = getIntent().getStringExtra("brandCode");
		toAddress = getIntent().getStringExtra("to");
		requestType = getIntent().getStringExtra("requestType");
		if(requestType==null)
		{
			requestType = "";
		}
		loadEmail();
	}

	/**
	 * A single listener instance is shared by every field that validateForm attaches it to.
	 */
	protected TouchClearListener touchListener = new TouchClearListener();

	// Clears a field's error marker as soon as the user touches it
	class TouchClearListener implements View.OnTouchListener
	{

		/**
		 * Returns false so the touch is not consumed, and the field still takes focus and places
		 * the cursor as usual.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent arg1)
		{

			if (v instanceof TextView)
			{
				((TextView) v).setError(null);

			}
			return false;
		}

	}

	@Override
	protected void onDestroy()
	{

		super.onDestroy();

	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Submits only after validation passes, reading the same trimmed field values that
	 * validateForm checked.
	 */
	public void onSend(View view)
	{
		if (!validateForm())
		{
			return;
		}
		EditText emailText = (EditText) findViewById(Ids.email);
		EditText nameText = (EditText) findViewById(Ids.name);
		EditText phoneText = (EditText) findViewById(Ids.phone);
		EditText editNotes = (EditText) findViewById(Ids.editNotes);
		String name = ProjectUtil.getTrimmedText(nameText);
		String phone = ProjectUtil.getTrimmedText(phoneText);
		String email = ProjectUtil.getTrimmedText(emailText);
		String message = ProjectUtil.getTrimmedText(editNotes);
		submitMessage(name, phone, email, message);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// 30 minutes
		new FlurryAgent.Builder().withContinueSessionMillis(1800000L).build(this, getString(Strings.flurry_key));
		// Paired with onEndSession in onStop; the agent is built again on each start, before the
		// session opens.
		FlurryAgent.onStartSession(this);
		
	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
