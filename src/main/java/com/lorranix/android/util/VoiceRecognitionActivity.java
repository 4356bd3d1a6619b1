/*
 * Starts the speech recognizer for one free-form result as soon as the screen is created. In
 * onActivityResult it geocodes the top match on a background thread and returns an Address to the
 * caller from the UI thread. A missing recognizer, a cancel or an empty result all end in
 * RESULT_CANCELED.
 */
package com.lorranix.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Geocoder;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import com.lorranix.android.xml.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the platform recognizer for a spoken address and returns it to the caller as an Address in
 * "RETPARAM": geocoded when the geocoder knows the place, else holding just the spoken text.
 */
public class VoiceRecognitionActivity extends Activity {

	/**
	 * The only request this screen makes, so the result handler does not check the request code.
	 */
	private static final int RECOGNIZE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent recognize = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		recognize.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// Only the single top match is requested.
		recognize.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		try {
			startActivityForResult(recognize, RECOGNIZE);
		} catch (ActivityNotFoundException e) {
			// With no recognizer on the device, the caller gets a cancel at once.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ArrayList<String> matches = data != null
				? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
		// A cancel, missing data or an empty list all return RESULT_CANCELED.
		if (resultCode != RESULT_OK || matches == null || matches.isEmpty()) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		final String spoken = matches.get(0);
		// A Geocoder lookup blocks on the network, so it runs off the UI thread, and the result is
		// posted back with runOnUiThread.
		new Thread() {
			@Override
			public void run() {
				Address address = null;
				try {
					// Only the first geocoded match is used.
					List<android.location.Address> found = new Geocoder(VoiceRecognitionActivity.this)
							.getFromLocationName(spoken, 1);
					if (found != null && !found.isEmpty()) {
						address = new Address(found.get(0));
					}
				} catch (Exception e) {
					// Not geocoded: the spoken text alone is returned.
				}
				// Covers both no match and a failed lookup. The fallback holds only the spoken
				// text as its display address.
				if (address == null) {
					address = new Address();
					address.setDisplayAddress(spoken);
				}
				final Intent result = new Intent().putExtra("RETPARAM", address);
				runOnUiThread(new Runnable() {
					public void run() {
						setResult(RESULT_OK, result);
						finish();
					}
				});
			}
		}.start();
	}
}
