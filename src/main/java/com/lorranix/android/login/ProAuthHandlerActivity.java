/*
 * Acts as an activity with no layout that reads the authenticate section of SearchService's last
 * response and, for each authentication action with user type PRO or USER, starts what the action
 * names: an in-app web view, the internal Authenticate screen, or the external browser. Only the
 * first entry of each action's list is used. The two user types are handled alike, except that the
 * internal path passes "from" as "Pro Login" or "Login". After the loop the activity finishes
 * itself, also when there are no actions.
 */
package com.lorranix.android.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.lorranix.android.AppActivity;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources.Strings;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Action;
import com.lorranix.android.xml.Authenticate;
import com.lorranix.android.xml.AuthenticationAction;
import com.lorranix.android.xml.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProAuthHandlerActivity extends AppActivity 
{
   @Override
   public void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);
      // Returning here skips the dispatch and the finish at the end of this method.
      if(ProjectUtil.checkAppKilled(this))
         return;
      
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      
      SearchService manager = SearchService.getInstanceOrNull();
      Response resp = manager.getLastResponse();
      Authenticate authenticate = resp!=null?resp.getAuthenticate():null;
      List<AuthenticationAction> actionList = authenticate!=null?authenticate.getAuthenticationActionList() :null;
       // A null response, authenticate section or action list skips straight to finish.
       if(actionList!=null)
       {
         Action action;
         Intent intent;
         Map<String, Object> extraParams;
         // Every entry is visited, so a list with several matching actions can start several
         // screens in a row.
         int count = actionList.size();
         for(int index=0;index<count;index++)
         {
            AuthenticationAction obj = actionList.get(index);
            // Comparing from the literal side keeps a null user type from throwing; entries with
            // any other type are ignored.
            if( "PRO".equals(obj.getUserType()))
            {
               String actionType=obj.getType();
               // Only the first action of the entry is used to build the launch.
               action = obj.getActionList().get(0);
               
               // contains matches both WEB_VIEW and WEB_VIEW_NO_HEADER, and the check below sets
               // "header" to false only for the exact WEB_VIEW_NO_HEADER.
               if(actionType!=null && actionType.contains("WEB_VIEW"))
               {
                  // Unlike the BROWSER path, this URL is not passed through replaceTemplateVars.
                  String url = action.getUrl()+"?"+action.getParameters(); 
                  if(url!=null && url.trim().length()>0)
                  {
                     intent = new Intent();
                     
                     intent.setClassName(this,ProjectUtil.getWebViewClassName());
                     intent.putExtra("url",url);
                     intent.putExtra("popup","true");
                     intent.putExtra("area",false);  
                    intent.putExtra("showAsDialog",false);  

                     if(!"WEB_VIEW_NO_HEADER".equals(actionType))
                        intent.putExtra("header",true);
                     else
                         intent.putExtra("header",false);
                     
                     // CLEAR_TOP makes an existing web view instance in the task come to the top,
                     // and the activities above it are removed.
                     intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                     startActivity(intent);
                  }
                  continue;
               }
               else  if("INTERNAL".equals(actionType))
               {    
                  extraParams = new HashMap<String, Object>();
                  extraParams.put("from","Pro Login");
                  extraParams.put("message",getString(Strings.app_login_header_txt));
                  intent = ProjectUtil.createActivityIntent(this,"Authenticate",extraParams);
                  // The action's template becomes an intent category, and all extras of the intent
                  // that started this activity are copied. FORWARD_RESULT passes the Authenticate
                  // screen's result back to this activity's caller, since this activity finishes
                  // right away.
                  intent.addCategory(obj.getTemplate());
                  intent.putExtras(getIntent());
                  intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                  startActivity(intent);
                  continue;
               }
               else if("BROWSER".equals(actionType))
               {
                   StringBuilder sb = new StringBuilder();
                   sb.append(action.getUrl());
                   sb.append("?");
                   sb.append(action.getParameters());
                   
                   String urlText=sb.toString();
                   // Template variables are resolved only for browser URLs, after the URL and
                   // parameters are joined with "?".
                   urlText=ProjectUtil.replaceTemplateVars(urlText);
                   ProjectUtil.openInBrowser(this,urlText);
                   continue;
               }
            }
            else if("USER".equals(obj.getUserType()))
            {
               String actionType=obj.getType();
               action = obj.getActionList().get(0);
               
               if(actionType!=null && actionType.contains("WEB_VIEW"))
               {
                  String url = action.getUrl()+"?"+action.getParameters(); 
                  if(url!=null && url.trim().length()>0)
                  {
                     intent = new Intent();
                     
                     intent.setClassName(this,ProjectUtil.getWebViewClassName());
                     intent.putExtra("url",url);
                     intent.putExtra("popup","true");
                     intent.putExtra("showAsDialog",false);  
                     intent.putExtra("area",false);  

                     if(!"WEB_VIEW_NO_HEADER".equals(actionType))
                        intent.putExtra("header",true);
                     else
                         intent.putExtra("header",false);
                     
                     intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                     startActivity(intent);
                  }
                  continue;
               }
               else  if("INTERNAL".equals(actionType))
               {    
                  extraParams = new HashMap<String, Object>();
                  extraParams.put("from","Login");
                  extraParams.put("message",getString(Strings.app_login_header_txt));
                  intent = ProjectUtil.createActivityIntent(this,"Authenticate",extraParams);
                  intent.addCategory(obj.getTemplate());
                  intent.putExtras(getIntent());
                  intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                  startActivity(intent);
                  continue;
               }
               else if("BROWSER".equals(actionType))
               {  
                   StringBuilder sb = new StringBuilder();
                   sb.append(action.getUrl());
                   sb.append("?");
                   sb.append(action.getParameters());
                   
                   String urlText=sb.toString();
                   urlText=ProjectUtil.replaceTemplateVars(urlText);
                   ProjectUtil.openInBrowser(this,urlText);
                   continue;                 
               }
            }
         }
       }
      
      // Reached after every dispatched launch, so this activity never stays on screen.
      this.finish();
   }
   
}
