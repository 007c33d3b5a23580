/*
 * Fills the web_view layout's WebView with the page named by the url extra, once the shared
 * MainActivity setup in super.onCreate has run.
 */
package com.ixtaren.android.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtaren.android.R;

/**
 * Shows the page of the url extra; links stay inside the screen.
 */
public class WebViewActivity extends MainActivity
{
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);

		WebView webView = (WebView)findViewById(R.id.webview);
		// A WebView starts with JavaScript off, so pages whose content is built by scripts would
		// show blank or broken without this.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
