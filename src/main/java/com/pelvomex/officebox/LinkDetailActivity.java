/*
 * Shows the contents of one folder node named in the launching Intent. init reads the "name" and
 * "node" extras, and getList posts a request for that node sorted by datetime. The response
 * handler turns folders, then files, into MyListItem entries, and displayList hands them to a
 * SearchAdapter. Each successful response also overwrites the static permission flags on
 * LoginUser. onBackPressed and onRestart share the static CommonInfo.PINCODE_RELEASE flag, which
 * decides whether a restart opens PinActivity.
 */
package com.pelvomex.officebox;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvomex.officebox.adapter.SearchAdapter;
import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.FontManager;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkDetailActivity extends AppCompatActivity {

	SharedPreferences sp;
	SharedPreferences.Editor ed;
	String node;
	String encodedNode;
	ListView lv;
	ProgressBar mProgressBar;
	ArrayList<MyListItem> lists;
	SearchAdapter mSearchAdapter;
	HttpUtils mHttpUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		overridePendingTransition(R.anim.start_enter, R.anim.start_exit); // 화면전환시
																			// 애니메이션
		setContentView(R.layout.activity_links_detail);

		init();

	}

	void init() {
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		ed = sp.edit();

		// Views are only set up and the request only sent when extras exist; otherwise the layout
		// stays empty.
		if (this.getIntent().getExtras() != null) {
			FontManager.setTextFontLite(this,
					(TextView) findViewById(R.id.title));
			((TextView) findViewById(R.id.title)).setText(this.getIntent()
					.getExtras().getString("name"));
			node = this.getIntent().getExtras().getString("node");
			mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
			lv = (ListView) findViewById(R.id.lv);

			getList(node);
		}
	}

	public boolean getList(String node) {
		try {
			// The node is appended straight to the request path, so it is URL-encoded; the encoded
			// form is also stored in every item as its current node.
			encodedNode = URLEncoder.encode(node, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// A fresh list on each call keeps a repeated getList from appending to earlier results.
		lists = new ArrayList<MyListItem>();
		RequestParams params = new RequestParams();
		params.put("sort", "+datetime");
		HttpUtils.getClient().post(ServerConn.URL + ServerConn.listUrl + encodedNode,
				params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject json) {
						try {
							if (json.getBoolean("success")) {
								// These static flags are replaced on every successful response, so
								// they reflect the most recently loaded folder.
								LoginUser.UPLOAD = json.getBoolean("upload");
								LoginUser.DOWNLOAD = json.getBoolean("download");
								LoginUser.CREATE = json.getBoolean("create");
								LoginUser.LINK = json.getBoolean("link");
								// When total is 0 the arrays are not read, but displayList still
								// runs, showing an empty list and hiding the progress bar.
								if (json.getInt("total") != 0) {
									JSONArray folders = json
											.getJSONArray("folders");
									for (int i = 0; i < folders.length(); i++) {
										JSONObject temp = folders
												.getJSONObject(i);
										MyListItem item = new MyListItem();
										// Folders get type 0 and files type 1, and folders are
										// added first, so they precede files in the list.
										item.setType(0);
										item.setCurrentNode(encodedNode);
										item.setExtension("folder");
										item.setNode(temp.getString("node"));
										item.setName(temp.getString("name"));
										item.setDate(temp
												.getString("datetime"));
										item.setLink(temp.getBoolean("link"));
										item.setThumbnail(false);
										lists.add(item);
									}
									JSONArray files = json.getJSONArray("files");
									for (int i = 0; i < files.length(); i++) {
										JSONObject temp = files
												.getJSONObject(i);
										MyListItem item = new MyListItem();
										item.setType(1);
										item.setCurrentNode(encodedNode);
										item.setId(temp.getString("id"));
										item.setName(temp.getString("name"));
										item.setDate(temp
												.getString("datetime"));
										item.setExtension(
												temp.getString("extention"));
										item.setThumbnail(temp
												.getBoolean("thumbnail"));
										item.setLink(temp.getBoolean("link"));
										item.setSizeDP(temp
												.getString("sizetext"));
										item.setSize(temp.getString("size"));
										lists.add(item);
									}
								}
								displayList();
							} else {
								mProgressBar.setVisibility(View.INVISIBLE);
								// A result_code of "01" logs the user out with the server message
								// from "all"; any other failure shows that message as a toast.
								if (json.getString("result_code").equals("01")) {
									AppUtils.logout(LinkDetailActivity.this,  json.getString("all"));
								}else {
									Toast.makeText(
											LinkDetailActivity.this,
											json.getString("all"),
											Toast.LENGTH_SHORT).show();
								}
							}

						} catch (JSONException e) {
							// A missing key or wrong type anywhere in the response ends up here,
							// and items parsed so far are never displayed.
							mProgressBar.setVisibility(View.INVISIBLE);
							Toast.makeText(
									LinkDetailActivity.this,
									getResources().getString(R.string.err_network),
									Toast.LENGTH_SHORT).show();
						}
						super.onSuccess(json);
					}
					@Override
					public void onFailure(Throwable e){
						mProgressBar.setVisibility(View.INVISIBLE);
						Toast.makeText(
								LinkDetailActivity.this,
								getResources().getString(R.string.err_network),
								Toast.LENGTH_SHORT).show();
						super.onFailure(e);
					}
				});
		// The request is asynchronous, so this returns true before any response arrives; the
		// outcome is handled only in the callbacks.
		return true;
	}

	public void displayList() {
		mProgressBar.setVisibility(View.INVISIBLE);
		mSearchAdapter = new SearchAdapter(LinkDetailActivity.this, lists);
		lv.setAdapter(mSearchAdapter);
	}

	@Override
	public void onBackPressed() {
		// Marks the PIN check as released, so an onRestart that reads this flag skips PinActivity.
		CommonInfo.PINCODE_RELEASE = true;
		finish();
		super.onBackPressed();
	}
	@Override
	public void onRestart() {
		DLog.i("jiran ","onRestart");
		if (!CommonInfo.PINCODE_RELEASE) {
			// PinActivity opens only when the flag is false and the per-user preference
			// "use_pincde_" plus the login id is true; the preference defaults to false.
			if (sp.getBoolean("use_pincde_" + CommonInfo.loginId, false)) {
				Intent i = new Intent(this, PinActivity.class);
				startActivity(i);
			}
		}
		// Clearing the flag after every restart means a release covers just one restart.
		CommonInfo.PINCODE_RELEASE = false;
		super.onRestart();
	}
}
