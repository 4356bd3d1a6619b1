/*
 * Uses the contact_form_3 layout and inherits filling, submission and cancel from ContactFormT2,
 * but validates only the email, which must be present and well formed. Name and phone are never
 * checked, though their error markers still clear on touch.
 */
package com.lorranix.android.search.contact;

import android.widget.EditText;
import android.widget.TextView;

import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.config.AppResources.LayoutIds;
import com.lorranix.android.config.AppResources.Strings;
import com.lorranix.android.util.ProjectUtil;

public class ContactFormT3 extends ContactFormT2 {

	public ContactFormT3()
	{
		layoutId = LayoutIds.contact_form_3;
	}
	
	@Override
	protected boolean validateForm()
	{
		EditText emailText = (EditText) findViewById(Ids.email);
		EditText nameText = (EditText) findViewById(Ids.name);
		EditText phoneText = (EditText) findViewById(Ids.phone);
		emailText.setOnTouchListener(touchListener);
		nameText.setOnTouchListener(touchListener);
		phoneText.setOnTouchListener(touchListener);
		String email = ProjectUtil.getTrimmedText(emailText);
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
		
			// An empty name or phone is accepted here.
			return true;
	}
	
	
}
