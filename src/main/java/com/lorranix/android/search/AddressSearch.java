/*
 * Collects a single free-text address and hands it to AddressList in the "address" extra. The
 * field starts out showing a gray prompt that the first tap clears. The Enter key is swallowed
 * while the field has focus, and submitting checks the text before leaving.
 */
package com.lorranix.android.search;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.lorranix.android.BaseActivity;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.util.ProjectUtil;

public class AddressSearch extends BaseActivity implements
		View.OnClickListener {
	protected String prompt;
	protected EditText addressField;

	private void setupAddressField() {
		prompt = getResources().getString(AppResources.Strings.address_prompt);
		View.OnClickListener clearListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// clear the prompt text on the first tap
				if (ProjectUtil.getTrimmedText(addressField).equals(prompt)) {
					addressField.setTextColor(Color.BLACK);
					addressField.setTextSize(16);
					addressField.setText("");
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.showSoftInput(addressField,
							InputMethodManager.SHOW_IMPLICIT);
				}
			}
		};
		addressField.setText(prompt);
		addressField.setTextSize(15);
		addressField.setTextColor(getResources().getColor(AppResources.Colors.Gray));
		addressField.setOnClickListener(clearListener);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((getCurrentFocus() == addressField)
				&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			// Consuming Enter here keeps it from reaching the field; every other key, or Enter
			// with focus elsewhere, goes the normal route.
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public void onClick(View v) {
		String address = ProjectUtil.getTrimmedText(addressField);
		// Empty text, or text still beginning with "Street number", counts as nothing entered.
		if ((address.length() == 0) || address.startsWith("Street number")) {
			showErrorMessage(getString(AppResources.Strings.address_entry_error), false);
		} else {
			startScreen("com.lorranix.android.search.AddressList",
					new Object[] { "address", address });
		}
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(AppResources.LayoutIds.address_search);
		onLoadingChanged(false);
		((Button) findViewById(AppResources.Ids.SubmitButton))
				.setOnClickListener(this);
		// Must be looked up before setupAddressField, which uses it straight away.
		addressField = (EditText) findViewById(AppResources.Ids.SearchAddress);
		setupAddressField();
	}
}
