/*
 * Shows a login form in a title-less window sized to the screen width, checks the entered
 * credentials locally, then authenticates them through the shared SearchService inside a
 * SplashSearch and reports the outcome in a status line. On success it records the session id and
 * agent id and logs analytics. It then shows a confirmation alert, and only when that alert is
 * dismissed does it return RESULT_OK, apply branding and menu from the response, and finish.
 * Cancel finishes with RESULT_CANCELED. When the service's last response carries an
 * AGENT_OFFICE_LINK config value, a link appears that fetches office-agent settings and opens the
 * OfficeAgentSearch screen. The loginManager field, assigned in onCreate, is used by every one of
 * these paths.
 */
package com.lorranix.android.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.lorranix.android.AppActivity;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.config.AppResources.LayoutIds;
import com.lorranix.android.config.AppResources.Strings;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.AppConfig;
import com.lorranix.android.xml.Response;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class PriorityLoginActivity extends AppActivity 
{
   SearchService loginManager = null;
   
   /**
    * Follows the chain manager, last response, app config, AGENT_OFFICE_LINK, and treats a null at
    * any step as no link, which hides the agent layout.
    */
   private void showAgentLink()
   {
      Response resp=loginManager!=null ? loginManager.getLastResponse():null;
      AppConfig config =  resp!=null ? resp.getAppConfig():null;
      String agentLink = config!=null ? config.getValue("AGENT_OFFICE_LINK"):null; 

      if(agentLink!=null)
      {
         findViewById(Ids.findAgentLayout).setVisibility(View.VISIBLE);
         TextView link = (TextView)findViewById(Ids.agentLink);
         link.setText(agentLink);
         link.setOnClickListener(
            new View.OnClickListener()
            {
               @Override
               public void onClick(View arg0) 
               {
                  // Tapping the link starts a settings fetch; the link text itself is only
                  // displayed.
                  loadSearchSettings();
               }
            }
         );
      }
      else
      {
         findViewById(Ids.findAgentLayout).setVisibility(View.GONE);
      }
   }
   
   /**
    * The anonymous SplashSearch stores the result of officeAgentRefine in its own response field
    * in runSearch, and onSearchSuccess reads that field, so the two callbacks communicate only
    * through it. The device guid and the signature app id are the request inputs.
    */
   private void loadSearchSettings()
   {
      // Captured by the anonymous class and filled only on an error-free response, so the next
      // screen can tell from a missing "chacheParam" that nothing was cached.
      final Map params = new HashMap();
      SplashSearch runner = new SplashSearch(this, 1,getString(Strings.retreving_search_settings),false)
      {
         Response response = null;
         @Override
         protected void onSearchSuccess() 
         {
            if(response!=null)
            {
               if(response.getError()==null)
               {
                  String officeAgentXmlKey = "officeagentScreenXML";
                  AppCache appCache = AppCache.getInstance();
                  // The response object is handed over through AppCache under this key rather than
                  // as an intent extra; only the key goes into params.
                  appCache.put(officeAgentXmlKey, response);
                  params.put("chacheParam", officeAgentXmlKey);
               }
               
               // Runs for any non-null response, including one with an error, in which case
               // OfficeAgentSearch opens without the cache key.
               ProjectUtil.startActivityWithExtras(PriorityLoginActivity.this, "OfficeAgentSearch",params,false);
            }
            else
            {
               ProjectUtil.showErrorAlertFinish(PriorityLoginActivity.this.getString(Strings.server_issue),PriorityLoginActivity.this,false);
            }
         }
         
         @Override
         protected void runSearch() 
         {
            String guid  = ProjectUtil.getGuid(PriorityLoginActivity.this);
            int appSigId = ProjectUtil.getSignatureAppId(PriorityLoginActivity.this);
            response     = loginManager.officeAgentRefine(guid,appSigId);
         }
      };
      runner.startSearch();
   }
   
   /**
    * Validates the trimmed fields, hashes the password with a date-derived string, and sends that
    * string, the username and the hash to authenticateMris. The UI is updated from the reply in
    * onSearchSuccess.
    */
   private void attemptLogin()
   {
      final EditText usernameEdt = (EditText)findViewById(Ids.userName);
      final EditText pwdEdt = (EditText)findViewById(Ids.password);
      
      final String username = ProjectUtil.getTrimmedText(usernameEdt);
      final String password = ProjectUtil.getTrimmedText(pwdEdt);
      
      final TextView status = (TextView)findViewById(Ids.status);
      
      // Both fields need at least 3 characters after trimming. For example, username "bob" with
      // password "pw" fails on the password, and the method returns before any request.
      if(username==null || username.length()<3 || password==null || password.length()<3)
      {
         status.setText(Strings.invalid_user_pass);
         status.setVisibility(View.VISIBLE);
         return;
      }
      
      // The keyboard is hidden and the status cleared only after validation passes, so a rejected
      // attempt keeps its message visible.
      ProjectUtil.hideKeyboard(this, pwdEdt);
      status.setText("");
      status.setVisibility(View.GONE);
      
      try 
      {
         // The same value is both the hashing input and the first argument to authenticateMris, so
         // the request carries the string the hash was made with.
         String randomString = ProjectUtil.getCurrentDateHash();
         final String encryptedPwd = ProjectUtil.hashCredentials(password, randomString);
         // The anonymous class can capture only final locals, and randomString is not declared
         // final, hence this copy.
         final String fRandomString = randomString;
         new SplashSearch(this,1,getString(Strings.validating))
         {
            Response response = null;
            @Override
            protected void onSearchSuccess() 
            {
               // The order decides the outcome: an error in the response shows its message, a
               // missing response shows server_issue, and anything else is treated as success.
               com.lorranix.android.xml.Error error = response!=null ? response.getError():null;
               if(error!=null)
               {
                  String message = error.getErrorMessage();
                  status.setText(message);
                  status.setVisibility(View.VISIBLE);
                  Analytics.logEvent("01-Pro Login", "Authentication Reponse", message);
               }
               else if(response==null)
               {
                  status.setText(Strings.server_issue);
                  status.setVisibility(View.VISIBLE);
               }
               else //success
               {
                  status.setVisibility(View.GONE);
                  Object menu = response!=null ? response.getMainMenu():null;
                  // setLastResponse is called on the success path whenever a main menu is present, not
                  // when an error is present.
                  if(menu!=null)
                     loginManager.setLastResponse(response);
                  String message = response!=null ? response.getMessage():null;
                  
                  // Promotes the current jsessionId to the authenticated session and registers the
                  // username for {AGENTID} substitution, and also persists it as "agentid".
                  DataProvider.authenticatedSession=DataProvider.jsessionId;
                  DataProvider.placeholders.put("{AGENTID}",username);
                  ProjectUtil.putSharedString(PriorityLoginActivity.this,"agentid",username);
                  
                  //the event label is the app brand name
                  String brandName = response.getBrinfo()!=null ? response.getBrinfo().getName() : "";
                  // This read happens before SECURE_SESSION is written below with the current
                  // session id.
                  String secureSession=ProjectUtil.getEncryptedPref(PriorityLoginActivity.this, "SECURE_SESSION");
                  if(secureSession!=null && secureSession.length()>0)
                      Analytics.logEvent("01-App Sessions", "App Session Pro Users 1st time Athenticated", brandName);
                  
                  ProjectUtil.putSharedString(PriorityLoginActivity.this, "SECURE_SESSION", DataProvider.jsessionId);
                      
                  if(message!=null)
                     Analytics.logEvent("01-Pro Login", "Authentication Reponse", message);
                  
                  // setResult and finish happen only inside this click handler, so the activity
                  // stays open behind the alert until the user taps it.
                  ProjectUtil.showErrorAlert("Login Successful.",PriorityLoginActivity.this, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog,int which)
                     {
                        dialog.cancel();
                        Intent resultIntent = new Intent();
                        PriorityLoginActivity.this.setResult(Activity.RESULT_OK, resultIntent);
                        // Branding and menu are applied from the same response after the result is
                        // set and before the activity finishes.
                        ProjectUtil.applyBrandingAndMenu(response,PriorityLoginActivity.this);
                        PriorityLoginActivity.this.finish();
                     }  
                  });
                  
               }
            }
            @Override
            protected void runSearch() 
            {
               response = loginManager.authenticateMris(fRandomString,username,encryptedPwd);
            }
         }.startSearch();
      } 
      catch (NoSuchAlgorithmException e1) 
      {
         // If hashing throws, nothing is sent and the status stays hidden, so the user sees no
         // feedback.
         Log.i("PriorityLoginActivity","Exception in Encrypting password");
         e1.printStackTrace();
      }
      
   }
   
   /**
    * requestWindowFeature must run before setContentView, as Android requires. showAgentLink comes
    * last because it reads loginManager, which is assigned first.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) 
   {
       super.onCreate(savedInstanceState);
       requestWindowFeature(Window.FEATURE_NO_TITLE);       
       setContentView(LayoutIds.priority_login_input);
       
       // Can be null; the login path dereferences it without a check.
       loginManager = SearchService.getInstanceOrNull();

       final EditText password = (EditText) findViewById(Ids.password);
       // Sets the default typeface together with the masking transformation, so the masked field
       // uses the normal font.
       password.setTypeface(Typeface.DEFAULT);
       password.setTransformationMethod(new PasswordTransformationMethod());
       
       // A non-empty "message" extra from the caller is shown as the initial status; otherwise the
       // status starts hidden.
       String errMsg = getIntent().getStringExtra("message");
       
       final TextView status = (TextView)findViewById(Ids.status);
       
       if(errMsg!=null && errMsg.length()>0) 
       {
          status.setText(errMsg);
          status.setVisibility(View.VISIBLE);
       }
       else
       {
          status.setText("");
          status.setVisibility(View.GONE);
       }
       
       // Changes the window's layout width in place to ProjectUtil.screenWidth.
       getWindow().getAttributes().width=ProjectUtil.screenWidth;
       
       View cancel = findViewById(Ids.cancel);
       cancel.setOnClickListener(
          new View.OnClickListener()
          {
             @Override
             public void onClick(View view)
             {
                 Intent resultIntent = new Intent();
                 setResult(Activity.RESULT_CANCELED, resultIntent);
                 finish();
             }
          }
       );
      
       View login = findViewById(Ids.login);
       login.setOnClickListener(
         new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               // Clears any previous message before each attempt, so a stale error is not shown
               // while the new one is validated.
               status.setText("");
               status.setVisibility(View.GONE);
               attemptLogin();
            }
         }
       );
       
       showAgentLink();
   }

}
