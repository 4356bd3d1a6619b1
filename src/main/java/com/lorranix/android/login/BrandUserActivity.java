/*
 * Lets the user type a code that links the app to a brand. onOk checks the code and
 * verifyBrandCode sends it with device identifiers through rebrandUser inside a SplashSearch, then
 * shows one of three alerts. On success the screen returns RESULT_OK and, if the "restartapp"
 * extra was set, starts "LoginShim". onStart and onStop open and close the Flurry session.
 */
package com.lorranix.android.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Response;

import java.util.Map;

public class BrandUserActivity extends AppActivity {

	class ClearErrorTouchListener implements View.OnTouchListener {
		/**
		 * Returns false so the touch is not consumed and normal focus and cursor handling still
		 * happens.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			if ( v instanceof TextView )
				((TextView)v).setError(null);
			return false;
		}
	}

	ClearErrorTouchListener clearErrorListener = new ClearErrorTouchListener();
	protected SearchService brandingManager = null;
	String fromScreen = null;
	boolean restartApp = false;

	private void verifyBrandCode(final String code) {
		
		Analytics.logEvent("01- Manual Branding", "TextCode", code);
		
		new SplashSearch(BrandUserActivity.this, 1, getString(AppResources.Strings.verifying_str)) {

			// Set by runSearch and read by onSearchSuccess. It stays null when brandingManager is
			// null.
			Response response = null;
			@Override
			protected void runSearch() {
				String deviceId = ProjectUtil.getEmptyValue(BrandUserActivity.this);
				String guid = ProjectUtil.getGuid((Context) BrandUserActivity.this);
				int signAppId = ProjectUtil.getSignatureAppId((Context) BrandUserActivity.this);
				if ( brandingManager != null )
					response = brandingManager.rebrandUser(code, deviceId, guid, signAppId);
			}

			@Override
			protected void onSearchSuccess() {
				com.lorranix.android.xml.Error error = response != null ? response.getError() : null;
				String message = response != null ? response.getMessage() : null;
				
				// A null response, including the case with no branding manager, shows the
				// server_issue alert.
				if ( response == null ) {
					ProjectUtil.showErrorAlert(getString(AppResources.Strings.server_issue), BrandUserActivity.this, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						dialog.cancel();
    					}
					});
					return;
				}

				if ( error == null ) {
					// agent_linked is shown when the server sends no message of its own.
					ProjectUtil.showErrorAlert(message == null ? getString(AppResources.Strings.agent_linked) : message, BrandUserActivity.this, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						dialog.cancel();
    						Intent resultIntent = new Intent();
    						setResult(Activity.RESULT_OK, resultIntent);
    						finish();
    						if(restartApp)
    							ProjectUtil.startActivityWithExtras(BrandUserActivity.this, "LoginShim", (Map) null, true);
    					}
					});
				} 
				else if ( error != null ) {
					Analytics.logEvent("01- Manual Branding", "Error", code + " - " + error.getErrorMessage());
					ProjectUtil.showErrorAlert(error.getErrorMessage(), BrandUserActivity.this, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						dialog.cancel();
    					}
					});
				}
			}
		}.startSearch();
	}

	public void onCancel(View view) {
		this.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(ProjectUtil.checkAppKilled(this)) return;
		// requestWindowFeature has to come before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(AppResources.LayoutIds.brand_user_screen);

		// Full width, height wrapped to the content, applied after the layout is set.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// May be null. runSearch then skips the request and the server_issue alert is shown.
		brandingManager = SearchService.getInstanceOrNull();
		Intent intent = getIntent();
		fromScreen = intent.getStringExtra("from");
		restartApp = intent.getBooleanExtra("restartapp", false);
		if ( fromScreen != null && fromScreen.length() > 0 )
			Analytics.logEvent("01- Manual Branding", "Where Used", fromScreen);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onOk(View view) {
		EditText theCodeView = (EditText) findViewById(AppResources.Ids.textCode);
		theCodeView.setOnTouchListener(clearErrorListener);
		String theCode = ProjectUtil.getTrimmedText(theCodeView);

		int errMsg=-1;
		View focusTo=null;
		// An empty code gives agent_code_needed and a single character such as "A" gives
		// agent_code_invalid.
		if ( theCode == null || theCode.length() < 1 ) {
			focusTo = theCodeView;
			errMsg = AppResources.Strings.agent_code_needed;
		}
		else if ( theCode.length() < 2 ) {
			focusTo = theCodeView;
			errMsg = AppResources.Strings.agent_code_invalid;
		}
		
		if ( errMsg != -1 ) {
			focusTo.requestFocus();
			((TextView) focusTo).setError(getString(errMsg));
			return;
		}

		theCode = theCode.trim();
		verifyBrandCode(theCode);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		new FlurryAgent.Builder().withContinueSessionMillis(30*60*1000).build(this, getString(AppResources.Strings.flurry_key)); //30 minutes
		FlurryAgent.onStartSession(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Closes the Flurry session started in onStart.
		FlurryAgent.onEndSession(this);
	}
}
