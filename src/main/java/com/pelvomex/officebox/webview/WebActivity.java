package com.pelvomex.officebox.webview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelvomex.officebox.R;
import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.cookie.Cookie;

/**
 * Documents viewer: the server's viewer page for one file (extras "node", the folder it was
 * opened from, and "MyListItem", the file), shown with the login's session cookie. Started for
 * result 444; Back returns to the folder.
 */
public class WebActivity extends AppCompatActivity {
	String TAG = "jiran WebActivity";

	WebView mWebView;
	ProgressBar mProgressBar;
	String node;
	MyListItem item;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		node = getIntent().getStringExtra("node");
		item = (MyListItem) getIntent().getSerializableExtra("MyListItem");
		if (item == null) {
			finish();
			return;
		}
		setTitle(item.getName());

		mProgressBar = (ProgressBar) findViewById(R.id.prg_web);
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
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

		setSessionCookie();
		String id = item.getId();
		try {
			id = URLEncoder.encode(id, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		String url = ServerConn.URL + ServerConn.docViewUrl + id;
		DLog.d(TAG, url);
		mWebView.loadUrl(url);
	}

	/**
	 * The viewer page needs the login session, which lives in the HTTP client's cookie store.
	 */
	void setSessionCookie() {
		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);
		if (HttpUtils.getCookie() == null)
			return;
		for (Cookie c : HttpUtils.getCookie().getCookies()) {
			String path = c.getPath() == null ? "/" : c.getPath();
			cm.setCookie(ServerConn.URL, c.getName() + "=" + c.getValue() + "; path=" + path);
		}
	}

	@Override
	public void onBackPressed() {
		// back to the folder, which needs no PIN
		CommonInfo.PINCODE_RELEASE = true;
		Intent data = new Intent();
		data.putExtra("node", node);
		setResult(RESULT_OK, data);
		finish();
	}
}
