/*
 * Shows a sign-up page in a WebView, built from the "server" extra plus ServerConn.signupUrl, and
 * finishes with a toast when that extra is absent. The progress bar is visible from the start of
 * each page load until it finishes, and Back moves through the WebView's history before closing
 * the activity.
 */
package com.pelvomex.officebox.webview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvomex.officebox.R;
import com.pelvomex.officebox.server.ServerConn;

/**
 * The server's sign-up page, opened from the login screen with the server typed there ("server",
 * with the scheme of its https box).
 */
public class WebViewActivity extends AppCompatActivity {

	WebView mWebView;
	ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		setTitle(getResources().getString(R.string.web_signup));

		String server = getIntent().getStringExtra("server");
		// Returning right after finish() skips the view setup and leaves mWebView null, which the
		// null check in onBackPressed allows for.
		if (server == null) {
			Toast.makeText(this, getResources().getString(R.string.web_no_server), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		mProgressBar = (ProgressBar) findViewById(R.id.prg_web);
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// pages of the form stay in this view
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mProgressBar.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mProgressBar.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}
		});
		// server is used as given, scheme included, and no separator is added before signupUrl.
		mWebView.loadUrl(server + ServerConn.signupUrl);
	}

	@Override
	public void onBackPressed() {
		// Going back through the pages first means only Back on the first page closes the
		// activity.
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
