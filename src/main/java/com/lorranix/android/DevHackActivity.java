package com.lorranix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorranix.android.api.DataProvider;
import com.lorranix.android.config.AppResources.Drawables;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.config.AppResources.LayoutIds;
import com.lorranix.android.config.AppResources.Strings;
import com.lorranix.android.util.ProjectUtil;

import java.util.Map;

/**
 * Main Activity for the Developer Settings. 
 * 
 * Sets initial text fields and defines actions for the buttons of the settings dialog.
 */
public class DevHackActivity extends AppActivity {

	private static final String TAG = DevHackActivity.class.getCanonicalName();
	AlertDialog.Builder builder = null;
	EditText serverUrlInput = null;
	EditText apiUrlInput = null;
	EditText sigIdInput = null;
	EditText loginIdInput = null;
	ToggleButton crashLogToggle = null;
	ToggleButton logHttpToggle = null;

	
	/**
	 * Helper that builds the "Additional settings" summary with the current values as strings.
	 * 
	 * @return String with settings summary.
	 */
	private CharSequence buildSettingsSummary() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Additional settings:");
		stringBuilder.append("\n\t DB Version: ").append(getString(Strings.db_version_number));
		stringBuilder.append("\n\t App Name: ").append(getString(Strings.app_name));
		stringBuilder.append("\n\t Flurry Key: ").append(getString(Strings.flurry_key));
		stringBuilder.append("\n\t Build: ").append(getString(Strings.build));
		stringBuilder.append("\n\t Has International Support: ")					
					 .append(ProjectUtil.appConfig.getValue("INTERNATIONAL_APP"));
		return stringBuilder.toString();
	}

	private void uninstallApp() {

		Intent intent = new Intent();
		// ACTION_UNINSTALL_PACKAGE exists from API 14. Older versions use ACTION_DELETE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			intent.setAction(Intent.ACTION_UNINSTALL_PACKAGE);
		} else {
			intent.setAction(Intent.ACTION_DELETE);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.fromParts("package", getPackageName(), null));

		// If no activity can handle the intent, an error alert is shown instead.
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		} else {
            ProjectUtil.showErrorAlertFinish("Not able able to send you to uninstall screen, please do it manually", this, false);
		}
	}

	/**
	 * Method that saves the settings provided: server URLs, signature app id, logging toggles and login id.
	 * 
	 * @return true if the base URL, API URL, signature app id and login id were all saved.
	 * 
	 */
	private boolean saveSettings() {
	    // Each flag becomes true only when its field yielded non-empty text (for the signature id,
	    // a valid int). The result needs all four. The toggles are always saved when present and
	    // do not affect the result.
	    boolean baseUrlSaved = false , apiUrlSaved = false , sigIdSaved = false , loginIdSaved = false;

		// Fields are saved one by one, so those saved earlier stay saved even when the method
		// returns false.
		if(serverUrlInput != null){
			String serverUrl = ProjectUtil.getTrimmedText(serverUrlInput);
			if(serverUrl != null && serverUrl.length() > 0){
				DataProvider.baseUrl = serverUrl.trim();
				ProjectUtil.putSharedString(this, "base_url", DataProvider.baseUrl);
				baseUrlSaved = true;	
			}
		}
		
		if(apiUrlInput != null){
			String apiBaseUrl = ProjectUtil.getTrimmedText(apiUrlInput);
			if(apiBaseUrl != null && apiBaseUrl.length() > 0) {
				DataProvider.apiBaseUrl = apiBaseUrl.trim();
				ProjectUtil.putSharedString(this, "api_base_url", DataProvider.apiBaseUrl);
				Log.i(TAG,"Removing Device id from PUSH");
				// Changing the API URL also removes the stored "reg_status" preference, as the log
				// line above says.
				ProjectUtil.removeSharedPref(this.getApplicationContext(), "reg_status");
				apiUrlSaved = true;
			}
		}
		
		if(sigIdInput != null){
			String sigId = ProjectUtil.getTrimmedText(sigIdInput);
			if(sigId != null && sigId.length() > 0){
				// Non-numeric or out-of-range input is not saved and leaves the flag false.
				try {
					ProjectUtil.signatureAppId = Integer.parseInt(sigId);
					ProjectUtil.putSharedInt(this, "sig_appid", ProjectUtil.signatureAppId);
					sigIdSaved = true;
				} catch (NumberFormatException e) {
					Log.w(TAG, "Invalid signature app id", e);
				}
			}
		}
		
		if(crashLogToggle != null){
			ProjectUtil.putSharedBoolean(this.getApplicationContext(), "CRASHEMAIL_SETTING", 
					crashLogToggle.isChecked());
		}
		
		if(logHttpToggle != null){
			ProjectUtil.putSharedBoolean(this.getApplicationContext(), "URL_LOG_PARAM", 
					logHttpToggle.isChecked());
		}
		
		if(loginIdInput != null){
			String login = ProjectUtil.getTrimmedText(loginIdInput);
			if(login != null){
				// Text longer than 25 characters is stored as "guid", and 1 to 25 characters as
				// "sausernum". For example, 26 characters go to "guid" and 25 go to "sausernum".
				// Empty text saves nothing.
				if(login.length() > 25){
					//Assume entered value is of the guid 
					ProjectUtil.putSharedString(this.getApplicationContext(), "guid", login);
					loginIdSaved = true;	
				}
				else if(login.length() > 0){
					ProjectUtil.putSharedString(this.getApplicationContext(), "sausernum", login);
					loginIdSaved = true;	
				}
			}
			
		}
       
        return loginIdSaved && sigIdSaved && baseUrlSaved && apiUrlSaved;
	}

    /**
     * Helper that fills both server URL fields with the preset of the clicked dev, QA or prod button.
     * 
     * @param view
     */
	public void changeServerUrl(View view) {
		// Only fills the fields. Nothing is stored until Save.
		final int id = view.getId();
		if (id == Ids.dev) {
			serverUrlInput.setText("http://dev-m.listings.example/rest/");
			apiUrlInput.setText("http://dev-api.listings.example/1.0/");
		} else if (id == Ids.qa) {
			serverUrlInput.setText("http://qa-m.listings.example/rest/");
			apiUrlInput.setText("http://qa-api.listings.example/1.0/");
		} else if (id == Ids.prod) {
            serverUrlInput.setText("http://m.listings.example/rest/");
            apiUrlInput.setText("http://api.listings.example/1.0/");
        }
	}
	
    /**
     * Helper that launches the HTTP monitor tool for capturing HTTP requests and responses
     * 
     * @param view
     */
	public void launchHttpMonitor(View view) {
		Intent httpMonitorIntent = com.readystatesoftware.chuck.Chuck.getLaunchIntent(this);
		startActivity(httpMonitorIntent);
	}
	
	public void logHttpCalls(View view) {
		// Nothing to do here; the toggle state is saved by saveSettings().
	}
 
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// Not cancelable, so only the dialog buttons close it.
		builder = new AlertDialog.Builder(this).setCancelable(false);

		View view = View.inflate(this, LayoutIds.devhack, null);
		serverUrlInput = (EditText) (view.findViewById(Ids.serverURL));
		apiUrlInput = (EditText) (view.findViewById(Ids.apiServerURL));
		crashLogToggle  = (ToggleButton) (view.findViewById(Ids.enableCrashLoging));
		logHttpToggle = (ToggleButton) (view.findViewById(Ids.logHttpCalls));
		// Fields start with the current in-memory URLs.
		serverUrlInput.setText(DataProvider.baseUrl);
		apiUrlInput.setText(DataProvider.apiBaseUrl);
		sigIdInput = (EditText) (view.findViewById(Ids.sigId));
		loginIdInput = (EditText) (view.findViewById(Ids.loginID));
    	String encryptedLoginKey = ProjectUtil.getEncryptedPref(getApplicationContext(), "sausernum");
		String guid = ProjectUtil.getGuid(this);
		String strLoginID = guid;

		// A non-empty stored "sausernum" value is shown in place of the GUID.
		if ((encryptedLoginKey != null) && (encryptedLoginKey.length() > 0)) {
    		strLoginID = encryptedLoginKey;
    	}
		loginIdInput.setText(strLoginID);
		sigIdInput.setText(""+ProjectUtil.signatureAppId);
		crashLogToggle.setChecked(ProjectUtil.getSharedBoolean(this.getApplicationContext(), 
				"CRASHEMAIL_SETTING"));
		logHttpToggle.setChecked(ProjectUtil.getSharedBoolean(this.getApplicationContext(), 
				"URL_LOG_PARAM"));
		((TextView) view.findViewById(Ids.details)).setText(buildSettingsSummary());

		builder.setTitle("Developer Settings");
		builder.setNeutralButton("Save", new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				
				// On success, the "LoginShim" screen is opened. On failure, a validation dialog
				// appears and its Close button finishes the activity, while any settings already
				// saved stay saved.
				if(saveSettings()) {
					dialog.cancel();
                    ProjectUtil.startActivityWithExtras(DevHackActivity.this, "LoginShim", (Map) null, true);
				} else {
					final AlertDialog.Builder builder = new AlertDialog.Builder(DevHackActivity.this).setCancelable(false);
					builder.setIcon(Drawables.icon);
					builder.setTitle("Validation");
					builder.setMessage("Validation check failed");
					builder.setNeutralButton("Close", new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
                            DevHackActivity.this.finish();
						}
					});
					builder.create().show();
				}				
			}
		});
		
		// Cancel discards unsaved edits and finishes the activity.
		builder.setNegativeButton("Cancel", new OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				DevHackActivity.this.finish();
			}
		});

		
		builder.setView(view);
		AlertDialog alertDialog = builder.show();
		// removeGUID() reads this tag to close the settings dialog.
		view.findViewById(Ids.removeGUID).setTag(alertDialog);
    }


	/**
	 * Closes the settings dialog and asks whether to also uninstall the app. OK deletes the GUID file and opens 
	 * the uninstall screen; Cancel deletes the GUID file, logs out and restarts, and removes the stored GUID.
	 * 
	 * @param view
	 */
    public void removeGUID(View view) {
    	((AlertDialog)view.getTag()).cancel();
    	
    	// Both choices delete the GUID file. OK then opens the uninstall screen. Cancel logs out
    	// and restarts, then removes the "guid" preference.
    	ProjectUtil.showAlertWithOkCancel("Do you also want to uninstall the app? OK to remove guid and uninstall the app, Cancel to renew Guid", "Confirmation", DevHackActivity.this,
    			new OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ProjectUtil.deleteGuidFile(DevHackActivity.this);
						DevHackActivity.this.uninstallApp();
					}
				}, new OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ProjectUtil.deleteGuidFile(DevHackActivity.this);
						ProjectUtil.logoutAndRestart(DevHackActivity.this);
                        ProjectUtil.removeSharedPref(DevHackActivity.this, "guid");
					}
				});
    	
    }
}
