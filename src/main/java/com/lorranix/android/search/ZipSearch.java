/*
 * Zip-code search screen with a numeric field and a submit button, where either a tap or the Enter
 * key runs onClick. A five-digit entry is stored in the session's address fields and extra params,
 * then SearchResults opens with search type 5; anything else shows the length error.
 */
package com.lorranix.android.search;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorranix.android.BaseActivity;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.config.AppResources.LayoutIds;
import com.lorranix.android.config.AppResources.Strings;
import com.lorranix.android.util.ProjectUtil;

public class ZipSearch extends BaseActivity implements View.OnClickListener {

	private EditText zipInput;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Enter in the zip field is consumed on both key down and key up, but it submits only on
		// key up, so one press submits once.
		if(getCurrentFocus() == zipInput && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			if(event.getAction() == KeyEvent.ACTION_UP) {
				onClick(null);
			}
			return true;
		}else {
			return super.dispatchKeyEvent(event);
		}		
	}

	@Override
	public void onClick(View v) {
		String zipStr = ProjectUtil.getTrimmedText(zipInput);
		// "02139" passes; "2139" or "0213a" show the error. Character.isDigit also accepts
		// non-ASCII digits.
		if(zipStr.length() == 5 && isNumeric(zipStr)) {
			session.setAddressFields(null, null, null, null, zipStr, null);
			// The zip search request carries only the extra parameters, so the zip goes in them.
			session.addExtraParam("zip", zipStr);
			startScreen("com.lorranix.android.results.SearchResults", new Object[]{"searchtype", Integer.valueOf(5)});
		}else {
			showErrorMessage(getString(Strings.zipcode_len_error), false);
		}
	}

	/**
	 * An empty string returns true, but onClick's length check rejects it first.
	 */
	private boolean isNumeric(String s) {
		boolean ret = true;
		char c[] = s.toCharArray();
		for(int i = 0; i < s.length() ; i++) {
			if( !Character.isDigit(c[i])) {
				ret = false;
				break;
			}
		}
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.zip_search);
		onLoadingChanged(false);

		Button submitButton = (Button) findViewById(Ids.SubmitButton);
		submitButton.setOnClickListener(this);

		zipInput = (EditText) findViewById(Ids.SearchZip);
		// The numeric keyboard only narrows input, so onClick still validates.
		zipInput.setInputType(InputType.TYPE_CLASS_NUMBER);
	}
}
