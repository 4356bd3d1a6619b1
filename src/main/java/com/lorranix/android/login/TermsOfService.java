/*
 * Shows the "TOS" intent text in a non-cancelable alert over this activity. Accept finishes the
 * activity and opens the home activity; Decline clears shared preferences and finishes without
 * going further. Back is consumed, so the dialog can be left only through its two buttons.
 */
package com.lorranix.android.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.lorranix.android.BaseActivity;
import com.lorranix.android.config.AppResources.Drawables;
import com.lorranix.android.config.AppResources.Strings;
import com.lorranix.android.util.ProjectUtil;

public class TermsOfService extends BaseActivity 
{
   private void proceedToNext()
   {
      ProjectUtil.openHomeActivity(this);   
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);
      String tos = getIntent().getStringExtra("TOS");
      
      final Activity activity = this;
      DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog,int which)
         {
            dialog.cancel();
            // finish does not stop the rest of this handler, so the home activity still opens
            // after this activity is marked finishing.
            activity.finish();
            proceedToNext();
         }  
      };
      
      DialogInterface.OnClickListener declineListener = new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog,int which)
         {
            // Clears the stored preferences before closing, so declining leaves no saved state
            // behind.
            ProjectUtil.clearSharedPrefs(activity);
            dialog.cancel();
            activity.finish();
         }
      };
      
      DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener()
      {
         @Override
         public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
         {
            // Returning true for Back consumes it, while every other key is left to the dialog's
            // normal handling.
            return keyCode == KeyEvent.KEYCODE_BACK;
         }
      };
      
      // setCancelable(false) stops touches outside and Back from dismissing the dialog without a
      // choice.
      AlertDialog.Builder dialog = new AlertDialog.Builder(this).setCancelable(false);
      dialog.setIcon(Drawables.icon);
      dialog.setTitle("Terms Of Service");
      dialog.setMessage(tos);
      dialog.setOnKeyListener(keyListener);
      dialog.setNeutralButton(getString(Strings.btn_accept), acceptListener);
      dialog.setNegativeButton(getString(Strings.btn_decline), declineListener);
      AlertDialog alert = dialog.create();
      alert.show();
   }
}
