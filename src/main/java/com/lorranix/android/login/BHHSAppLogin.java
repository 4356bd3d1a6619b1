/*
 * Restyles the inherited login and registration forms as a floating dialog. The window is
 * transparent and dimmed, the forms are half-transparent black, and the buttons are white with
 * grey text.
 */
package com.lorranix.android.login;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lorranix.android.R;
import com.lorranix.android.util.ProjectUtil;

public class BHHSAppLogin extends LoginActivity {

	protected void applyDialogWindowStyle() {
		 Window window = getWindow();
		 window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		 // The window takes 90% of the screen width, for example 1080 becomes 972, and wraps its
		 // content in height.
		 int width = (int) (ProjectUtil.screenWidth * .9);
		 window.setLayout(width, LayoutParams.WRAP_CONTENT);

		 WindowManager.LayoutParams params = window.getAttributes();
		 params.dimAmount=0.35f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns before any view lookup when ProjectUtil reports the app was killed.
		if(ProjectUtil.checkAppKilled(this))return;
		findViewById(R.id.dialogueHeadder).setBackgroundColor(Color.TRANSPARENT);
		// 0x88000000 is black with alpha 0x88, about 53% opacity.
		findViewById(R.id.loginForm).setBackgroundColor(0x88000000);
		TextView theTxt=(TextView)findViewById(R.id.textView1);
		theTxt.setTextColor(Color.WHITE);

		theTxt=(TextView)findViewById(R.id.registerLink);
		theTxt.setTextColor(Color.WHITE);

		theTxt=(Button)findViewById(R.id.login);
		theTxt.setTextColor(Color.GRAY);
		findViewById(R.id.login).setBackgroundColor(Color.WHITE);




		findViewById(R.id.cancel).setBackgroundColor(Color.WHITE);

		theTxt=(Button)findViewById(R.id.cancel);
		theTxt.setTextColor(Color.GRAY);

		applyDialogWindowStyle();
	}

	@Override
	public void onRegister(View view) {
		// The styling below runs after the inherited handler, so it applies to the views present
		// once that handler returns.
		super.onRegister(view);

		findViewById(R.id.signup).setBackgroundColor(Color.WHITE);
		TextView theTxt=(Button)findViewById(R.id.signup);
		theTxt.setTextColor(Color.GRAY);

		findViewById(R.id.cancel).setBackgroundColor(Color.WHITE);
		theTxt=(Button)findViewById(R.id.cancel);
		theTxt.setTextColor(Color.GRAY);
		findViewById(R.id.dialogueHeadder).setBackgroundColor(Color.TRANSPARENT);
		findViewById(R.id.regForm).setBackgroundColor(0x88000000);

		applyDialogWindowStyle();
	}
}
