package com.pelvomex.officebox.webview;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvomex.officebox.R;
import com.pelvomex.officebox.server.ServerConn;

/**
 * The server's sign-up page, opened from the login screen. The server is the one the login
 * screen last used: ServerConn.URL, or else the saved host.
 */
public class WebViewActivity extends AppCompatActivity {

	WebView mWebView;
	ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		setTitle(getResources().getString(R.string.web_signup));

		String server = ServerConn.URL;
		if (server == null || server.length() == 0) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			String company = sp.getString("login_company", "");
			if (company.length() > 0)
				server = (sp.getBoolean("ssl", false) ? "https" : "http") + "://" + company;
		}
		if (server == null || server.length() == 0) {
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
		mWebView.loadUrl(server + ServerConn.signupUrl);
	}

	@Override
	public void onBackPressed() {
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
