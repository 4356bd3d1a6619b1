/*
 * Variant contact screen on the contact_form_2 layout, with no confirmation field, stricter
 * validation and a result dialog. It keeps ContactForm's loading and lead call but overrides
 * populateFields, submitMessage, validateForm and onCancel. Cancelling just closes the screen
 * instead of opening the email screen. After a send, the service's message decides between the
 * sent text and the error text.
 */
package com.lorranix.android.search.contact;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.config.AppResources.LayoutIds;
import com.lorranix.android.config.AppResources.Strings;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Response;

public class ContactFormT2 extends ContactForm {

	/**
	 * Sets the layout before onCreate inflates it.
	 */
	public ContactFormT2()
	{
		layoutId = LayoutIds.contact_form_2;
	}
	/**
	 * Same filling as the parent, minus the confirmation field that this layout lacks.
	 */
	@Override
	protected void populateFields(Email email)
	{
		if (email == null)
		{
			return;
		}
		EditText editNotes = (EditText) findViewById(Ids.editNotes);
		EditText nameText = (EditText) findViewById(Ids.name);
		EditText emailText = (EditText) findViewById(Ids.email);
		EditText phoneText = (EditText) findViewById(Ids.phone);
		String foundName = email.getName();
		String foundPhone = email.getPhone();
		String foundEmail = email.getReplyTo();

		if (foundName == null)
		{
			foundName = "";
		}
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

	}

	@Override
	protected void submitMessage(final String name, final String phone, final String email, final String message)
	{
		SplashSearch splashSearch = new SplashSearch(this, 1, getString(Strings.submitting_form))
		{
			Response response = null;
			@Override
			protected void runSearch()
			{
				// Same lead arguments as the parent; the draft must be loaded for
				// getTrackingParams.
				response = apiClient.trackLead(
						name.length()>0?"name="+ name:"",
						phone.length()>0?"phone="+phone:"",
						email.length()>0?"email="+email:"",					
						message.length()>0?"message="+ProjectUtil.encodeUtf8(message):"",
						propId!=null&&propId.length()>0?"propId="+propId:"",
						ContactFormT2.this.email.getTrackingParams(),
						"origin="+origin,
						"leadBrand="+brandCode
						);					
			}

			@Override
			protected void onSearchSuccess()
			{
				// Runs before the local message below is declared, so the draft body gets the
				// submitted text; after that, message names the alert text.
				ContactFormT2.this.email.setBody(message);
				String message = null;
				boolean quit = false;
				// Only a response whose message equals "Successful", ignoring case, counts as sent
				// and sets quit. A null response or any other message shows the error text with
				// quit false.
				if (response!=null&&"Successful".equalsIgnoreCase(response.getMessage()))
				{
					message = getString(Strings.message_sent);
					quit = true;
				}
				else
				{
					message =getString(Strings.error_sending_message); 
				}
				ProjectUtil.showErrorAlertFinish(message, ContactFormT2.this, quit);
			}
		};

		splashSearch.startSearch();
	}
	/**
	 * Checks in order and stops at the first failure: name present, name accepted by isValidName,
	 * email present and well formed, then phone present and valid. Unlike the parent, an empty
	 * phone fails with phone_not_empty, and no confirmation email is checked.
	 */
	@Override
	protected boolean validateForm()
	{
		EditText emailText = (EditText) findViewById(Ids.email);
		EditText nameText = (EditText) findViewById(Ids.name);
		EditText phoneText = (EditText) findViewById(Ids.phone);
		emailText.setOnTouchListener(touchListener);
		nameText.setOnTouchListener(touchListener);
		phoneText.setOnTouchListener(touchListener);
		int error = 0;
		String phone = ProjectUtil.getTrimmedText(phoneText);
		String email = ProjectUtil.getTrimmedText(emailText);
		String name = ProjectUtil.getTrimmedText(nameText);
		if (name == null || name.length() < 1)
		{
			nameText.requestFocus();
			error = Strings.name_not_empty;
			((TextView) nameText).setError(getString(error));
			return false;
		}
		if(!ProjectUtil.isValidName(name))
		{
			nameText.requestFocus();
			error = Strings.first_last_name;
			((TextView) nameText).setError(getString(error));
			return false;
		}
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
		
		if (phone!=null&&phone.length()>0)
		{
			if(!ProjectUtil.isValidPhone(phone))
			{
			
				phoneText.requestFocus();
				error = Strings.phone_invalid;
				((TextView) phoneText).setError(getString(error));
				return false;
			}
		}
		else
		{
			phoneText.requestFocus();
			error = Strings.phone_not_empty;
			((TextView) phoneText).setError(getString(error));
			return false;
		}
		return true;
	}

	/**
	 * Only closes the screen; no email screen is opened.
	 */
	@Override
	public void onCancel(View view)
	{
		this.finish();
	}	
}
