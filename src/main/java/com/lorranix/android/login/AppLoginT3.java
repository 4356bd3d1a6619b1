/*
 * A login and registration screen that swaps between its own two layouts, checks the form fields
 * on the main thread and sends the server request through an RxJava Single on the io scheduler.
 * The result comes back on the main thread to the inherited handleLoginResponse or
 * handleRegisterResponse. Subscriptions go into one CompositeDisposable that onDestroy clears. The
 * header bar is themed from the brand theme by applyHeaderTheme, which needs requestManager to be
 * set first and which also stores the theme that onRegister reads.
 */
package com.lorranix.android.login;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.NetworkUtil;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Action;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

public class AppLoginT3 extends LoginActivity {

	private static final String logTag=LoginActivity.class.getName();

	/**
	 * Glide manager bound to this activity; it stays null until onCreate, so applyHeaderTheme must
	 * not run before then.
	 */
	protected RequestManager requestManager;

	/**
	 * Holds the login and registration subscriptions so that onDestroy can cancel any still in
	 * flight.
	 */
	io.reactivex.disposables.CompositeDisposable disposable = new io.reactivex.disposables.CompositeDisposable();

	public AppLoginT3() {
		super();
		// The layout ids are set on the inherited fields in the constructor, so they are ready
		// before onCreate, applyLoginLayout or onRegister read them.
		loginLayout = AppResources.LayoutIds.app_login_t3_new;
		registerLayout = AppResources.LayoutIds.app_register_t3_new;
	}

	/**
	 * Throws IOException when no authenticate action is known. Otherwise it returns the server
	 * response as it is, which may be null or carry an error, and leaves the check to the caller.
	 */
	private  Response authenticate(String userid, String password) throws IOException {
		Action authAction = findAuthenticateAction();
		if ( authAction == null ) {
			throw new IOException("Failed to login");
		}

		Map<String,String> params = new HashMap<String,String>();
		// The encoded userid is sent under both "userid" and "email". The password is not encoded.
		String encodedEmail = URLEncoder.encode(userid);
		params.put("userid", encodedEmail);
		params.put("email", encodedEmail);
		params.put("password", password);

		Response response = serverApi.requestWithParams(authAction.getUrl(), authAction.getParameters(), params);
		com.lorranix.android.xml.Error err = response != null ? response.getError() : null;
		// The cached action is replayed only after a login that returned a response with no error.
		// A failed login leaves the cache untouched.
		if ( response != null && err == null ) {
			String lastAction = NetworkUtil.getCachedUrl("lastServerAction");
			if ( lastAction != null ) {
				// repeat the last server action with the new session
				lastAction = lastAction.replace("<SESSIONID>", "jsessionid=" + DataProvider.jsessionId);
				serverApi.reexecuteRequest(lastAction);
			}

			// Clearing the cache means a stored action is replayed once at most.
			NetworkUtil.cacheUrl("lastServerAction", null);
		}

		return response;

	}

	/**
	 * Unlike authenticate, it passes a server error back to the caller without any further step;
	 * only a missing create action throws.
	 */
	private Response register(String firstName, String lastName, String phone, String email, String password) throws IOException {
		Action registerAction = findCreateAction();
		if ( registerAction == null ) {
			throw new IOException("Response failed");
		}

		Map<String,String> data = new HashMap<String,String>();
		data.put("firstName", firstName);
		data.put("lastName", lastName);
		data.put("phone", phone);
		String encodedEmail = URLEncoder.encode(email);
		data.put("userid", encodedEmail);
		data.put("email", encodedEmail);
		data.put("password", password);

		Response response = serverApi.requestWithParams(registerAction.getUrl(), registerAction.getParameters(), data);
		return response;

	}

	/**
	 * defer delays authenticate until subscription, so the network call runs on the subscribeOn
	 * scheduler and not on the calling thread. An IOException thrown in call reaches the
	 * observer's onError.
	 */
	private Single<Response> loginObservable (final String userid, final String password){
		return Single.defer(new Callable<SingleSource<? extends Response>>() {
			@Override
			public SingleSource<? extends Response> call() throws IOException{
				return Single.just(authenticate(userid, password));
			}
		});
	}

	/**
	 * Works the same way as loginObservable, but wraps register.
	 */
	private Single<Response> registerObservable (final String firstName, final String lastName, final String phone, final String email, final String password){
		return Single.defer(new Callable<SingleSource<? extends Response>>() {
			@Override
			public SingleSource<? extends Response> call() throws IOException{
				return Single.just(register(firstName, lastName, phone, email, password));
			}
		});
	}

	/**
	 * Sets only the login layout. applyHeaderTheme is called separately once the header views exist.
	 */
	@Override
	protected void applyLoginLayout(){
		setContentView(loginLayout);
	}

	protected void applyHeaderTheme() {
		// The method does nothing when the current layout has no header bar or no brand theme
		// exists.
		ViewGroup headerBar = (ViewGroup) findViewById(AppResources.Ids.HeaderBar);
		if ( headerBar != null ) {
			String layoutTag = (String) headerBar.getTag();
			theme = SearchService.getBrandTheme();
			if ( theme != null ) {
				View backButton = findViewById(AppResources.Ids.headerBackAction);
				if ( backButton != null && backButton instanceof ImageView ) {
					// A dark header gets header_back and a light one gets header_back_dark, so the
					// back arrow stays visible against the header colour.
					boolean darkHeader = ProjectUtil.isDarkColor(theme.getHeaderColor());
					if(darkHeader) {
						((ImageView) backButton).setImageResource(AppResources.Drawables.header_back);
					}else{
						((ImageView) backButton).setImageResource(AppResources.Drawables.header_back_dark);
					}
				}
				headerBar.setBackgroundColor(theme.getHeaderColor());
				headerBar.setBackgroundColor(theme.getHeaderColor());

				BrandInfoImage brandingImage = null;
				BrandingInfo brandingInfo = theme.getBranding();
				// The master image is preferred, and the plain image is the fallback when no
				// master image is set.
				if ( brandingInfo != null )
					brandingImage = brandingInfo.getMasterImage();
				if ( brandingImage == null && brandingInfo != null )
					brandingImage = brandingInfo.getImage();

				String logoURL = null;
				ImageView agentLogoImage = (ImageView) headerBar.findViewById(AppResources.Ids.headerimage);
				if ( brandingImage != null ) {
					logoURL = brandingImage.getImageURLWithHeightAndWidth();
					// Adding the last-modified value gives a changed image a new URL, so Glide
					// does not reuse the old cached logo.
					logoURL+="&timestamp=" + brandingImage.getLastModifed();
				}
				else {
					logoURL = null;
				}

				if(ProjectUtil.urlLogEnabled)
					Log.i("URL", "" + logoURL);

				// login_header is the placeholder drawable for the logo while the load runs.
				requestManager.load(logoURL).placeholder(AppResources.Drawables.login_header)
						.into(agentLogoImage);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The request manager must be created before applyHeaderTheme, because that method loads the
		// logo through it.
		requestManager = Glide.with(this);
		applyHeaderTheme();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// clear disposes the pending subscriptions, so their callbacks do not touch the dialog or
		// handlers of a destroyed activity.
		if (disposable != null && ! disposable.isDisposed()) {
			disposable.clear();
		}
	}



	@Override
	public void onLogin(View view) {

		final EditText emailView = findViewById(AppResources.Ids.username);
		final EditText passwordView = (EditText) findViewById(AppResources.Ids.password);

		passwordView.setOnTouchListener(touchListener);
		emailView.setOnTouchListener(touchListener);

		String email = ProjectUtil.getTrimmedText(emailView);
		final String pass = ProjectUtil.getTrimmedText(passwordView);

		// -1 means no error was found. Only the first failing check in the chain is reported.
		int errMsg=-1;
		View focusTo=null;
		if ( email == null || email.length() < 1 ) {
			focusTo = emailView;
			errMsg = AppResources.Strings.email_req;
		}
		else if ( email.length() < 3 || ! ProjectUtil.isValidEmail(email) ) {
			focusTo = emailView;
			errMsg = AppResources.Strings.email_invalid;
		}
		else if ( pass == null || pass.length() < 1 ) {
			focusTo = passwordView;
			errMsg = AppResources.Strings.password_req;
		}

		if ( errMsg != -1 ) {
			// Every branch that sets errMsg also sets focusTo, so focusTo is never null at this
			// point.
			focusTo.requestFocus();
			if ( errMsg == AppResources.Strings.email_invalid )
				emailView.setSelection(email.length());
			((TextView) focusTo).setError(getString(errMsg));
			return;
		}

		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(AppResources.Strings.authenticating));
		progressDialog.show();



		// The request runs on the scheduler given to subscribeOn and the result is delivered on the
		// scheduler given to observeOn. The dialog is dismissed on both success and error. On error the
		// failure is only logged.
		disposable.add(loginObservable(email,pass).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
						.subscribeWith(new io.reactivex.observers.DisposableSingleObserver<Response>() {

							@Override
							public void onSuccess(Response response) {
								// The response handler runs before the dialog is dismissed.
								handleLoginResponse(response);
								if (progressDialog != null && progressDialog.isShowing())
									progressDialog.dismiss();

							}

							@Override
							public void onError(Throwable throwable) {
								Log.i(logTag," Authentication Exception", throwable);
								if (progressDialog != null && progressDialog.isShowing())
									progressDialog.dismiss();

							}
						})
		);
	}

	public void onLoginView(View view) {
		onLoginView();
		// The header is themed after the inherited onLoginView, in line with applyLoginLayout,
		// which leaves theming until the views exist.
		applyHeaderTheme();

	}

	@Override
	public void onRegister(View view) {
		// Without a theme, the register layout keeps its default styling and the header is not
		// themed.
		setContentView(registerLayout);
		if ( theme == null )
			return;
		findViewById(AppResources.Ids.signup).setBackgroundDrawable(createButtonBackground());
		Button signupButton = (Button) findViewById(AppResources.Ids.signup);
		// applyHeaderTheme runs last and may replace theme with the current brand theme.
		signupButton.setTextColor(theme.getHeaderTextColor2());
		applyHeaderTheme();
	}

	@Override
	public void onSignup(View view) {
		final EditText emailView = (EditText) findViewById(AppResources.Ids.email);
		final EditText passwordView = (EditText) findViewById(AppResources.Ids.password);
		final EditText cPasswordView = (EditText) findViewById(AppResources.Ids.cpassword);

		EditText firstNameView = (EditText) findViewById(AppResources.Ids.firstName);
		EditText lastNameView = (EditText) findViewById(AppResources.Ids.lastName);
		EditText phoneView = (EditText) findViewById(AppResources.Ids.phone);


		emailView.setOnTouchListener(touchListener);
		passwordView.setOnTouchListener(touchListener);
		// The password rule message appears as an error hint while the field has focus and is
		// cleared when focus leaves.
		passwordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					passwordView.setError(getString(AppResources.Strings.password_validation_message));
				} else {
					passwordView.setError(null);
				}
			}
		});
		cPasswordView.setOnTouchListener(touchListener);

		firstNameView.setOnTouchListener(touchListener);
		lastNameView.setOnTouchListener(touchListener);
		phoneView.setOnTouchListener(touchListener);


		String firstName = ProjectUtil.getTrimmedText(firstNameView);
		String lastName = ProjectUtil.getTrimmedText(lastNameView);
		String phone = ProjectUtil.getTrimmedText(phoneView);

		String email = ProjectUtil.getTrimmedText(emailView);
		final String pass = ProjectUtil.getTrimmedText(passwordView);
		String cPass = ProjectUtil.getTrimmedText(cPasswordView);


		Action registerAction = findCreateAction();
		// With no create action or no regex, the password pattern check is skipped.
		String regexStr = registerAction != null ? registerAction.getPasswordRegx() : null;


		int errMsg=-1;
		View focusTo=null;

		// Names need at least 2 characters. Phone is optional: it is checked only when not empty.
		if ( firstName == null || firstName.length() < 1 ) {
			focusTo = firstNameView;
			errMsg = AppResources.Strings.first_name_req;
		} else if ( firstName == null || firstName.length() < 2 ) {
			focusTo = firstNameView;
			errMsg = AppResources.Strings.first_name_invalid;
		} else if ( lastName == null || lastName.length() < 1 ) {
			focusTo = lastNameView;
			errMsg = AppResources.Strings.last_name_req;
		} else if ( lastName == null || lastName.length() < 2 ) {
			focusTo = lastNameView;
			errMsg = AppResources.Strings.last_name_invalid;
		} else if ( phone != null && phone.length() > 0 && ! ProjectUtil.isValidPhone(phone)) {
			focusTo = phoneView;
			errMsg = AppResources.Strings.phone_invalid;
		} else if ( email == null || email.length() < 1 ) {
			focusTo = emailView;
			errMsg = AppResources.Strings.email_req;
		}
		else if ( ! ProjectUtil.isValidEmail(email) ) {
			focusTo = emailView;
			errMsg = AppResources.Strings.email_invalid;

		}
		else if ( regexStr != null && ! Pattern.matches(regexStr, pass) ) {
			focusTo = passwordView;
			errMsg = AppResources.Strings.password_length;
		}
		else if ( ! pass.equals(cPass) ) {
			focusTo = cPasswordView;
			errMsg = AppResources.Strings.conf_pass_invalid;
		}

		if ( errMsg != -1 ) {
			focusTo.requestFocus();
			((TextView) focusTo).setError(getString(errMsg));
			return;
		}

		// All fields passed, but with no create action the null result goes straight to
		// handleRegisterResponse and no request is sent.
		if ( registerAction == null ) {
			handleRegisterResponse(null);
			return;
		}

		if ( fromScreen != null )
			Analytics.logEvent("01- Create User Account", "Where Used", fromScreen);

		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(AppResources.Strings.registering));
		progressDialog.show();

		disposable.add(registerObservable(firstName, lastName, phone, email, pass).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
						.subscribeWith(new io.reactivex.observers.DisposableSingleObserver<Response>() {

							@Override
							public void onSuccess(Response response) {
								handleRegisterResponse(response);
								if (progressDialog != null && progressDialog.isShowing())
									progressDialog.dismiss();

							}

							@Override
							public void onError(Throwable throwable) {
								Log.i(logTag," Registration Exception", throwable);
								if (progressDialog != null && progressDialog.isShowing())
									progressDialog.dismiss();

							}
						})
		);
	}
}
