/*
 * Shows a sign-in screen and an optional sign-up form, checks what the user typed, and posts it to
 * server endpoints found in the last server response. Both the sign-in and sign-up lookups scan
 * the authentication actions of that response held by SearchService. When no CREATE action exists,
 * the register link is hidden. Each submit runs a SplashSearch whose runSearch stores a Response
 * that onSearchSuccess hands to a handler; the handler sets or clears
 * DataProvider.authenticatedSession, logs an analytics event and shows an alert. Dismissing a
 * success alert returns RESULT_OK and finishes the activity.
 */
package com.lorranix.android.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.R;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.NetworkUtil;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Action;
import com.lorranix.android.xml.AppConfig;
import com.lorranix.android.xml.Authenticate;
import com.lorranix.android.xml.AuthenticationAction;
import com.lorranix.android.xml.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends AppActivity {
	private static final String LOG_TAG = "com.lorranix.android.login.a";

	/**
	 * Brand colours fetched in onCreate; the header text, link colours and button backgrounds all
	 * read from it.
	 */
	protected BrandTheme theme;
	/**
	 * One listener instance is shared by every input field, so touching any field clears only that
	 * field's own error.
	 */
	ClearErrorOnTouchListener touchListener = new ClearErrorOnTouchListener();
	/**
	 * Assigned in onLoginView before canRegister and showAgentLink run, since both read its last
	 * response.
	 */
	protected SearchService serverApi = null;
	/**
	 * Taken from the "from" intent extra and used only as the "Where Used" label of the sign-up
	 * analytics event.
	 */
	String fromScreen = null;
	Action createAction = null, authAction = null;

	/**
	 * Walks each AuthenticationAction of the last response in list order and returns the first
	 * Action whose type equals actionType. Returns null when there is no response, no Authenticate
	 * block, no list or no match. A null or empty action list is skipped by treating its size as
	 * 0.
	 */
	private Action findActionByType(String actionType) {
		Action theAction = null;
		Response response = serverApi.getLastResponse();
		Authenticate authenticate = null;
		List<AuthenticationAction> list = null;
		if (response != null) {
			authenticate = response.getAuthenticate();

			if (authenticate != null) {
				list = authenticate.getAuthenticationActionList();
			}

			if (list != null) {
					for (AuthenticationAction authenticationAction : list) {
					
						List<Action> actionList = authenticationAction.getActionList();
						int size = actionList != null ? actionList.size() : 0;
						
						if (size > 0) {
							for (Action action : actionList) {
								String type = action.getType();
								// actionType is the receiver, so an Action with a null type simply
								// fails to match.
								if (actionType.equals(type)) 
									return action;
							}
						}

					}
				}
			
		}
		return theAction;
	}

	// login related method
	// authenticate user
	private void authenticate(final String email, final String password) {
		// The response field carries the server result from runSearch to onSearchSuccess.
		new SplashSearch(this, 1, getString(R.string.authenticating)) {
			Response response = null;

			@Override
			protected void runSearch() {
				// If the last response has no AUTHENTICATE action, response stays null, and
				// handleLoginResponse then shows the server communication error alert.
				Action action = findAuthenticateAction();
				if (action != null) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("email", email);
					params.put("password", password);
					// The typed email and password are sent alongside the action's own parameters
					// to the URL the server supplied.
					response = serverApi.requestWithParams(action.getUrl(),
							action.getParameters(), params);					
					// The replay below happens only when a response came back with no error block.
					com.lorranix.android.xml.Error error = response != null ? response.getError() : null;
					if (response != null && error == null) {
						// On a successful logon, replay the last attempted server action.
						String lastServerAction = NetworkUtil.getCachedUrl("lastServerAction");
		    			if (lastServerAction != null) {
		    				// The cached request's <SESSIONID> placeholder is replaced with
		    				// "jsessionid=" plus the current session id, so the replayed call
		    				// carries the new session.
		    				serverApi
								.reexecuteRequest(lastServerAction.replace(
										"<SESSIONID>","jsessionid=" + DataProvider.jsessionId));
		    			}
		    			// The cached entry is cleared even when nothing was cached, so a later
		    			// login does not replay it again.
		    			NetworkUtil.cacheUrl("lastServerAction", null);		    		
					}
				}
			}

			@Override
			protected void onSearchSuccess() {
				handleLoginResponse(response);
			}
			
		}.startSearch();
	}

	/**
	 * A null response means no reply or no AUTHENTICATE action. A response with no error is
	 * success, and one with an error is a failure. Each case shows its own alert and returns.
	 */
	protected void handleLoginResponse(final Response response) {
		com.lorranix.android.xml.Error error = response != null ? response.getError() : null;
		String msg = response != null ? response.getMessage() : null;
		if (response == null) {
			ProjectUtil.showErrorAlert(
					getString(R.string.server_communication_error),
					LoginActivity.this, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			return;
		}

		if (error == null) {
			// The current session id is marked as the authenticated one, and the failure branch
			// below resets it to null.
			DataProvider.authenticatedSession = DataProvider.jsessionId;
			
			Analytics.trackEvent("01- Login to User Account",
					"Authentication Response", msg != null ? msg : "");
			// The server's message is preferred, with the local login_success string used when it
			// is null. The result and branding are applied only when the user dismisses the alert.
			ProjectUtil.showErrorAlert(msg != null ? msg
							: getString(R.string.login_success),
							LoginActivity.this,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									Intent data = new Intent();
									setResult(RESULT_OK, data);
									ProjectUtil.applyBrandingAndMenu(response, LoginActivity.this);
									LoginActivity.this.finish();
								}
							});
			return;
		}
		if (error != null) {
			DataProvider.authenticatedSession = null;
			
			Analytics.trackEvent("01- Login to User Account",
					"Authentication Response", error.getErrorMessage());
			ProjectUtil.showErrorAlert(error.getErrorMessage(),
					LoginActivity.this, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			return;
		}
	}

	// registration related method
	// registers user
	private void register(final String firstName, final String lastName,
			final String phone, final String email, final String password) {
		// This mirrors authenticate. If no CREATE action is found, response stays null and
		// handleRegisterResponse shows the server_issue alert.
		new SplashSearch(this, 1, getString(R.string.registering)) {
			Response response = null;

			@Override
			protected void runSearch() {
				Action action = findCreateAction();
				if (action != null) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("firstName", firstName);
					params.put("lastName", lastName);
					params.put("phone", phone);
					params.put("email", email);
					params.put("password", password);
					response = serverApi.requestWithParams(action.getUrl(),
							action.getParameters(), params);
				}
			}

			@Override
			protected void onSearchSuccess() {
				handleRegisterResponse(response);
			}
			
		}.startSearch();
	}

	/**
	 * Follows the same three-way split as handleLoginResponse. After a successful sign-up, the
	 * screen finishes, and when the response carries a main menu it first opens the "LoginShim"
	 * activity.
	 */
	protected void handleRegisterResponse(final Response response) {
		com.lorranix.android.xml.Error error = response != null ? response.getError() : null;
		String msg = response != null ? response.getMessage() : null;
		if (response == null) {
			ProjectUtil.showErrorAlert(
					getString(R.string.server_issue),
					LoginActivity.this, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			return;
		}
		if (error == null) {
			DataProvider.authenticatedSession = DataProvider.jsessionId;
			
			// update analytics with success response 
			Analytics.trackEvent("01- Create User Account", "Authentication Response", msg != null ? msg : "");
			ProjectUtil.showErrorAlert(msg != null ? msg
							: getString(R.string.registration_successful),
							LoginActivity.this,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									Intent data = new Intent();
									setResult(RESULT_OK, data);
									// The LoginShim activity is started only when the success
									// response includes a main menu; otherwise the activity just
									// finishes with RESULT_OK.
									if ((response != null ? response.getMainMenu() : null) != null) {
										ProjectUtil.startActivityWithExtras(
												LoginActivity.this, "LoginShim",
												(Map<String, Object>) null,
												true);
									}
									LoginActivity.this.finish();
								}
							});
			return;
		}
		if (error != null) {
			DataProvider.authenticatedSession = null;
			
			// update analytics with response 
			Analytics.trackEvent("01- Create User Account", "Authentication Response", (error.getErrorMessage()));
			ProjectUtil.showErrorAlert(error.getErrorMessage(), LoginActivity.this, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
			return;
		}
	}
	
	Action findAuthenticateAction() {
		return findActionByType("AUTHENTICATE");
	}

	Action findCreateAction() {
		return findActionByType("CREATE");
	}

	/**
	 * Clears the error on any touched TextView or subclass. EditText is one, which undoes the
	 * setError marks set by onLogin and onSignup.
	 */
	class ClearErrorOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v instanceof TextView) {
				((TextView) v).setError(null);
			}
			// Returning false leaves the touch unconsumed, so focus and cursor handling still
			// happen normally.
			return false;
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When this check reports the app was killed, setup stops before any window feature or
		// layout is applied.
		if (ProjectUtil.checkAppKilled(this))
			return;

		// requestWindowFeature has to run before setContentView, which onLoginView later calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		theme = SearchService.getBrandTheme();
		// Without a brand theme no layout is set, because every styled view below dereferences
		// theme.
		if (theme == null)
			return;
		
		onLoginView();
	}

	/**
	 * These fields are protected and non-final, so a subclass can swap in its own layouts before
	 * onCreate builds the views.
	 */
	protected int loginLayout = R.layout.app_login;
	protected int registerLayout = R.layout.app_register;

	protected void onLoginView() {
		applyLoginLayout();

		findViewById(R.id.login).setBackgroundDrawable(createButtonBackground());
		((Button)findViewById(R.id.login)).setTextColor(theme.getHeaderTextColor2());
		
		serverApi = SearchService.getInstanceOrNull();
		fromScreen = getIntent().getStringExtra("from");
		String message = getIntent().getStringExtra("message");
		TextView headerMessage  = (TextView) findViewById(R.id.textView2);
		headerMessage.setTextColor(theme.getTextColor());
		// Selecting the TextView is what allows marquee scrolling if the layout enables it.
		headerMessage.setSelected(true);
		
		// A missing or empty "message" extra falls back to the app_login_header_txt string.
		if (message == null || message.length() < 1) {
			message = getString(R.string.app_login_header_txt);
		}
		
		if (message != null && message.length() > 0) {
			headerMessage.setText(message);
			headerMessage.setVisibility(View.VISIBLE);
		} else {
			headerMessage.setText("");
			headerMessage.setVisibility(View.GONE);
		}
		if (!canRegister()) {
			findViewById(R.id.registerLink).setVisibility(View.GONE);
		}
		showAgentLink();
		
		// see if an explicit signup is requested 
		int goTo = getIntent().getIntExtra("opento", 0);
		if (goTo != 0) {
			onRegister(findViewById(R.id.registerLink));
		}
	}
	
	/**
	 * The "find agent" row appears only when the app config in the last response has an
	 * AGENT_OFFICE_LINK value, which becomes the link text.
	 */
	private void showAgentLink() {
		Response response = serverApi.getLastResponse();
		AppConfig appConfig = response != null ? response.getAppConfig() : null;
		String agentLink = appConfig != null ? appConfig
				.getValue("AGENT_OFFICE_LINK") : null;
		
		if (agentLink != null) {
			findViewById(R.id.findAgentLayout).setVisibility(View.VISIBLE);
			TextView link = (TextView) findViewById(R.id.agentLink);
			link.setText(agentLink);
			link.setTextColor(theme.getTextColor());
			link.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					openAgentSearch();
				}
			});
		}
		else {
			findViewById(R.id.findAgentLayout).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fetches office and agent search settings using the device GUID and signature app id. On
	 * success it caches the response under "officeagentScreenXML" and opens OfficeAgentSearch with
	 * that cache key.
	 */
	private void openAgentSearch() {
		final Map<String, Object> params = new HashMap<String, Object>();
		new SplashSearch(this, 1, getString(R.string.retreving_search_settings), false) {
			Response response = null;

			@Override
			protected void runSearch() {
				String UUID = ProjectUtil.getGuid(LoginActivity.this);
				int appType = ProjectUtil.getSignatureAppId(LoginActivity.this);
				response = serverApi.officeAgentRefine(UUID, appType);
			}

			@Override
			protected void onSearchSuccess() {
				if (response != null) {
					if (response.getError() == null) {
						AppCache.getInstance().put("officeagentScreenXML", response);
						params.put("chacheParam", "officeagentScreenXML");
					}
					// OfficeAgentSearch opens even when the response has an error; in that case
					// the cache-key extra is left out.
					ProjectUtil.startActivityWithExtras(LoginActivity.this,
							"OfficeAgentSearch", params, false);
				} else {
					ProjectUtil.showErrorAlertFinish(getString(R.string.temp_server_issue), LoginActivity.this, false);
				}
				
			}
			
		}.startSearch();
	}	

	protected void applyLoginLayout() {
		setContentView(loginLayout);
		// The window is resized to full width and content height after each layout change;
		// onRegister repeats this step.
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Registration is offered only when the server advertised a CREATE action.
	 */
	private boolean canRegister() {
		return findCreateAction() != null;
	}

	/**
	 * Replaces the login layout in place, so the login views and their ids are gone until the
	 * activity is rebuilt.
	 */
	public void onRegister(View view) {
		setContentView(registerLayout);
		getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		if (theme == null)
			return;
		findViewById(R.id.signup).setBackgroundDrawable(createButtonBackground());
		((Button)findViewById(R.id.signup)).setTextColor(theme.getHeaderTextColor2());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * With a theme, the header colour is used for the fill and the branding's highlighted colour
	 * for the border. Color.parseColor throws if that string is not a recognised colour. Without a
	 * theme, colour resources are used instead.
	 */
	protected Drawable createButtonBackground() {
		int themeColor = theme != null ? theme.getHeaderColor()
				: getResources().getColor(R.color.app_header_background);
		int highlightColor = theme != null ? Color.parseColor(SearchService
				.getBrandTheme().getBranding().getHighlightedColor())
				: getResources().getColor(R.color.app_text_color);
		// The gradient runs bottom to top between two alpha-adjusted copies of the same colour;
		// the adjustAlpha arguments evaluate to 17 and 85.
		GradientDrawable drawable = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
						ProjectUtil.adjustAlpha(themeColor, 10f + 7f),
						ProjectUtil.adjustAlpha(themeColor, 50f + 35f) });
		// The 3 px border and 8 px rounded corners give the button its outline.
		drawable.setStroke(3, highlightColor);
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setCornerRadius(8f);
		return drawable;
	}

	public void onCancel(View view) {
		LoginActivity.this.finish();
	}
	
	/**
	 * Checks run in order and stop at the first failure, which focuses and marks that field. For
	 * example, an email of "ab" passes the empty check but fails the 3-character minimum, so
	 * authentication is not attempted.
	 */
	public void onLogin(View view) {
		EditText emailView = (EditText) findViewById(R.id.email);
		EditText passwordView = (EditText) findViewById(R.id.password);
		// Listeners are attached on each submit, so fields start clearing their error on touch
		// after the first attempt.
		passwordView.setOnTouchListener(touchListener);
		emailView.setOnTouchListener(touchListener);

		String email = ProjectUtil.getTrimmedText(emailView);
		String password = ProjectUtil.getTrimmedText(passwordView);
		if (email == null || email.length() < 1) {
			emailView.requestFocus();
			emailView.setError(getString(R.string.email_req));
			return;
		}
		if (email.length() < 3) {
			emailView.requestFocus();
			emailView.setError(getString(R.string.email_invalid));
			return;
		}

		if (password == null || password.length() < 1) {
			passwordView.requestFocus();
			passwordView.setError(getString(R.string.password_req));
			return;
		}
		authenticate(email, password);
	}

	/**
	 * Fields are checked top to bottom: first name, last name, optional phone, email, email
	 * confirmation, password, then password confirmation. The first failure focuses its field and
	 * stops; only input that passes every check reaches register.
	 */
	public void onSignup(View view) {
		EditText emailView = (EditText) findViewById(R.id.email);
		EditText cemailView = (EditText) findViewById(R.id.cemail);
		EditText passwordView = (EditText) findViewById(R.id.password);
		EditText cpasswordView = (EditText) findViewById(R.id.cpassword);
		EditText firstNameView = (EditText) findViewById(R.id.firstName);
		EditText lastNameView = (EditText) findViewById(R.id.lastName);
		EditText phoneView = (EditText) findViewById(R.id.phone);

		emailView.setOnTouchListener(touchListener);
		cemailView.setOnTouchListener(touchListener);
		passwordView.setOnTouchListener(touchListener);
		cpasswordView.setOnTouchListener(touchListener);
		firstNameView.setOnTouchListener(touchListener);
		lastNameView.setOnTouchListener(touchListener);
		phoneView.setOnTouchListener(touchListener);

		String firstName = ProjectUtil.getTrimmedText(firstNameView);
		String lastName = ProjectUtil.getTrimmedText(lastNameView);
		String phone = ProjectUtil.getTrimmedText(phoneView);

		String email = ProjectUtil.getTrimmedText(emailView);
		String cemail = ProjectUtil.getTrimmedText(cemailView);
		String password = ProjectUtil.getTrimmedText(passwordView);
		String cpassword = ProjectUtil.getTrimmedText(cpasswordView);

		if (firstName == null || firstName.length() < 1) {
			firstNameView.requestFocus();
			firstNameView.setError(getString(R.string.first_name_req));
			return;
		}
		// Names must be at least two characters after trimming, so "A" is rejected but "Al"
		// passes.
		if (firstName.length() < 2) {
			firstNameView.requestFocus();
			firstNameView.setError(getString(R.string.first_name_invalid));
			return;
		}

		if (lastName == null || lastName.length() < 1) {
			lastNameView.requestFocus();
			lastNameView.setError(getString(R.string.last_name_req));
			return;
		}
		if (lastName.length() < 2) {
			lastNameView.requestFocus();
			lastNameView.setError(getString(R.string.last_name_invalid));
			return;
		}

		// Phone is optional; it is validated only when something was typed.
		if (phone != null && phone.length() > 0) {
			if (!ProjectUtil.isValidPhone(phone)) {
				phoneView.requestFocus();
				phoneView.setError(getString(R.string.phone_invalid));
				return;
			}
		}

		if (email == null || email.length() < 1) {
			emailView.requestFocus();
			emailView.setError(getString(R.string.email_req));
			return;
		}
		if (!ProjectUtil.isValidEmail(email)) {
			emailView.requestFocus();
			emailView.setError(getString(R.string.email_invalid));
			return;
		}
		// The confirmation must match exactly after trimming; a null confirmation fails because
		// email is already known to be non-null.
		if (!email.equals(cemail)) {
			cemailView.requestFocus();
			cemailView.setError(getString(R.string.conf_email_invalid));
			return;
		}

		if (password == null || password.length() < 1) {
			passwordView.requestFocus();
			passwordView.setError(getString(R.string.password_req));
			return;
		}
		// Passwords need at least five characters, so "abcd" is rejected and "abcde" passes.
		if (password.length() < 5) {
			passwordView.requestFocus();
			passwordView.setError(getString(R.string.password_length));
			return;
		}
		if (!password.equals(cpassword)) {
			cpasswordView.requestFocus();
			cpasswordView.setError(getString(R.string.conf_pass_invalid));
			return;
		}
		
		// send analytics info when create account button is clicked
		if (fromScreen != null) {
			Analytics.trackEvent("01- Create User Account", "Where Used", fromScreen);
		}
		
		register(firstName, lastName, phone, email, password);

	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Flurry Agent Update
		// set session timeouts 
		new FlurryAgent.Builder().withContinueSessionMillis(1800000L).build(this, getString(R.string.flurry_key));
		FlurryAgent.onStartSession(this);
		
	}
	
	@Override
	public void onStop() {
		// This session end pairs with the onStartSession call in onStart.
		super.onStop();
		// Flurry Agent Update
		FlurryAgent.onEndSession(this);
		
	}	
		
}
