/*
 * Uses the contact_form_5 layout with ContactFormT2's filling, and repeats its sent-or-error
 * dialog after submission with the same lead arguments. Validation requires a name accepted by
 * isValidName and a well-formed email, while the phone is optional. Cancelling only closes the
 * screen.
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
import com.lorranix.android.xml.Response;

public class ContactFormT5 extends ContactFormT2 {

	public ContactFormT5()
	{
		layoutId = LayoutIds.contact_form_5;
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
				response = apiClient.trackLead(
						name.length()>0?"name="+ name:"",
						phone.length()>0?"phone="+phone:"",
						email.length()>0?"email="+email:"",					
						message.length()>0?"message="+ProjectUtil.encodeUtf8(message):"",
						propId!=null&&propId.length()>0?"propId="+propId:"",
						ContactFormT5.this.email.getTrackingParams(),
						"origin="+origin,
						"leadBrand="+brandCode
						);					
			}

			@Override
			protected void onSearchSuccess()
			{
				// Takes the submitted text before the local message below shadows it.
				ContactFormT5.this.email.setBody(message);
				String message = null;
				boolean quit = false;
				// A case-insensitive "Successful" sets quit; anything else, including a null
				// response, shows the error text.
				if (response!=null&&"Successful".equalsIgnoreCase(response.getMessage()))
				{
					message = getString(Strings.message_sent);
					quit = true;
				}
				else
				{
					message =getString(Strings.error_sending_message); 
				}
				ProjectUtil.showErrorAlertFinish(message, ContactFormT5.this, quit);
				
			}
		};

		splashSearch.startSearch();
	}

	/**
	 * Stops at the first failed check, focusing that field and setting its error text. The name
	 * message is enter_first_last_name rather than ContactFormT2's first_last_name.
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
		String phone = ProjectUtil.getTrimmedText(phoneText);
		String email = ProjectUtil.getTrimmedText(emailText);
		String name = ProjectUtil.getTrimmedText(nameText);
		if (name == null || name.length() < 1)
		{
			nameText.requestFocus();
			int error = Strings.name_not_empty;
			((TextView) nameText).setError(getString(error));
			return false;
		}
		if(!ProjectUtil.isValidName(name))
		{
			nameText.requestFocus();
			int error = Strings.enter_first_last_name;
			((TextView) nameText).setError(getString(error));
			return false;
		}
		if (email == null || email.length() < 1)
		{
			emailText.requestFocus();
			int error = Strings.email_req;
			((TextView) emailText).setError(getString(error));
			return false;
		}

		if (!ProjectUtil.isValidEmail(email))
		{
			emailText.requestFocus();
			int error = Strings.email_invalid;
			((TextView) emailText).setError(getString(error));
			return false;
		}
		
		// Phones of length 0 or 1 are accepted unchecked, so "7" passes. Longer ones must satisfy
		// matchesRegex with the ten-digit pattern, as "5551234567" does.
		if (phone!=null&&phone.length()>1)
		{
			if(!ProjectUtil.matchesRegex(phone, "\\d{10}"))
			{
				phoneText.requestFocus();
				int error = Strings.enter_valid_number;
				((TextView) phoneText).setError(getString(error));
				return false;
			}
		}
		return true;
	}

	/**
	 * Only closes the screen, as in ContactFormT2.
	 */
	@Override
	public void onCancel(View view)
	{
		this.finish();
	}
}
