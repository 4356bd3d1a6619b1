/*
 * Shows a modal error dialog with the message extra. When OK is pressed it finishes and, if the
 * next extra names an activity class, launches it. The dialog cannot be cancelled by an outside
 * touch or the back key, so OK is the only way out.
 */
package com.lorranix.android.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.lorranix.android.AppActivity;
import com.lorranix.android.config.AppResources;

public class ErrorAction extends AppActivity {
    private String nextActivity;

    private void openNextActivity() {
        Intent intent = new Intent();
        intent.setClassName(ErrorAction.this, nextActivity);
        startActivity(intent);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String message = intent.getStringExtra("message");
        nextActivity = intent.getStringExtra("next");
        final Activity activity = this;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                activity.finish();
                // The next activity is started after finish is called, using this activity as the
                // context.
                if (nextActivity != null) {
                    openNextActivity();
                }
            }
        };

        DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming the back key keeps the dialog on screen.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    return true;
                else
                    return false;
            }
        };
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setCancelable(false);
        alertDialogBuilder.setIcon(AppResources.Drawables.icon);
        alertDialogBuilder.setTitle(getString(AppResources.Strings.error_title));
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setOnKeyListener(keylistener);
        alertDialogBuilder.setNeutralButton(AppResources.Strings.btn_ok, okListener);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
