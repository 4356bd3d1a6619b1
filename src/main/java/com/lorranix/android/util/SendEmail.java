/*
 * Builds one SENDTO intent on a bare mailto: URI, fills in recipients, subject and body from the
 * extras, starts it, and always finishes itself straight away.
 */
package com.lorranix.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lorranix.android.xml.Email;

/**
 * Hands an e-mail to the device's mail app: the addresses in "to" (or those of the Email), and the
 * subject and body of the Email in "email" when one is given.
 */
public class SendEmail extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Email email = (Email) getIntent().getSerializableExtra("email");
		String to = getIntent().getStringExtra("to");

		Intent send = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		// A non-empty to extra takes precedence over the Email's own recipients.
		if (to != null && to.length() > 0) {
			// The list is split on commas and semicolons, so one,two;three gives three entries.
			// Spaces around the entries are kept.
			send.putExtra(Intent.EXTRA_EMAIL, to.split("[,;]"));
		} else if (email != null && email.getTo() != null) {
			send.putExtra(Intent.EXTRA_EMAIL, email.getTo());
		}
		if (email != null) {
			send.putExtra(Intent.EXTRA_SUBJECT, email.getSubject());
			send.putExtra(Intent.EXTRA_TEXT, email.getBody());
		}
		try {
			startActivity(send);
		} catch (ActivityNotFoundException e) {
			// No app takes mailto: links; offer every app that sends mail.
			send.setAction(Intent.ACTION_SEND);
			// Clears the mailto: data, since ACTION_SEND with message/rfc822 is matched by type
			// alone.
			send.setDataAndType(null, "message/rfc822");
			startActivity(Intent.createChooser(send, null));
		}
		finish();
	}
}
