/*
 * Builds a WebView in code with JavaScript on, makes it the whole content of the screen and loads
 * the address from the url intent extra.
 */
package com.lorranix.android.search;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page whose address comes in the "url" extra; links followed in the page open in the
 * same view.
 */
public class SAWebView extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// With no client set, the WebView would hand each navigation to an outside app; the
		// default WebViewClient keeps the navigation in this view.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
