/*
 * Shows the logged-in user's ID, name and profile image, and lets the user replace the image with
 * a gallery picture or reset it to a bundled default. On creation init sets up a custom action bar
 * title, prepares a non-cancelable progress dialog, fills in the name, and asks the server for the
 * current image URL, which Picasso loads into iv. clickEventChange opens the gallery;
 * onActivityResult turns the picked Uri into a file path and requestUpload posts that file.
 * clickEventInit posts the bundled drawable instead, and both uploads reload iv from the
 * data.profile_image URL in the response.
 */
package com.pelvomex.officebox;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvomex.officebox.common.FontManager;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity{

	TextView txtName;
	ImageView iv;

	/**
	 * Shown only by requestUpload; each success, failure and exception path there dismisses it,
	 * and it cannot be cancelled by the user.
	 */
	ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		init();
	}

	void init()
	{

		LayoutInflater mInflater = LayoutInflater.from(this);
		// Inflated without a parent because the action bar, not a layout, hosts this title view.
		View mCustomView = mInflater.inflate(R.layout.title_profile, null);
		TextView mTitleTxtView = (TextView)mCustomView.findViewById(R.id.title);

		FontManager.setTextFontLite(this, mTitleTxtView);

		getSupportActionBar().setCustomView(mCustomView);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);


		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.prog_wait));
		mProgressDialog.setCancelable(false);

		iv = (ImageView) findViewById(R.id.iv);

		txtName = (TextView) findViewById(R.id.txt_name);
		txtName.setText(LoginUser.user_id + " ("+LoginUser.user_name+")");

		getProfile();

	}

	private void getProfile()
	{
		AsyncHttpClient client = HttpUtils.getClient(); // 초기화 된 client
		// POST with no parameters; if the response lacks "profile_image", the empty catch leaves
		// iv showing its layout image.
		client.post(ServerConn.URL + ServerConn.getProfileUrl, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(JSONObject jobj) {
				try
				{
					String imgPath = jobj.getString("profile_image");
					Picasso.with(getBaseContext()).load(imgPath).into(iv);

				}
				catch(Exception e)
				{

				}
				super.onSuccess(jobj);
			}

		});
	}
	/**
	 * Request code for the gallery pick; onActivityResult matches results against it.
	 */
	int REQUEST_CODE_IMAGE = 0;
	public void clickEventChange(View v)
	{
		// Takes a View so it can serve as a click handler; the picked image comes back through
		// onActivityResult.
		Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, REQUEST_CODE_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled pick or a result without data skips the upload entirely.
		if(requestCode == REQUEST_CODE_IMAGE && resultCode == RESULT_OK &&  null != data)
		{
			Uri selectedImage = data.getData();
			// Reads the MediaStore DATA column to turn the content Uri into a file path that
			// FileInputStream can open.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);
			cursor.close();

			DLog.e("jiran imagePath", picturePath);

			requestUpload(picturePath);

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	 /**
	  * Sends the file as multipart field "Filedata", always named profile.png with the PNG MIME
	  * type whatever its real format, and returns true on every path.
	  */
	 private boolean requestUpload(String path) {
		 try{
			 InputStream is;

			 // The dialog is shown before the file is opened, so an open failure lands in the
			 // outer catch, which dismisses it.
			 mProgressDialog.show();
			 is = new FileInputStream(path);
			 MimeTypeMap mime = MimeTypeMap.getSingleton();
			 String contentType = mime.getMimeTypeFromExtension("png");

			 RequestParams params = new RequestParams(); // parsing하여 넣기
			 params.put("Filedata", is,"profile.png",contentType);

			 AsyncHttpClient client = HttpUtils.getClient(); // 초기화 된 client

			 client.post(ServerConn.URL + ServerConn.addProfileUrl, params, new JsonHttpResponseHandler(){

				 @Override
				 public void onSuccess(JSONObject jobj) {
					 DLog.d("jiran jobj", jobj.toString());
					 try
					 {
						// The new URL is read only when "success" is true; otherwise iv keeps its
						// current image.
						if(jobj.getBoolean("success"))
						{
							mProgressDialog.dismiss();
							JSONObject dataObj = jobj.getJSONObject("data");
							Picasso.with(getBaseContext()).load(dataObj.getString("profile_image")).into(iv);
						}
						else
						{
							mProgressDialog.dismiss();
						}
					 }
					 catch(Exception e)
					 {
						 mProgressDialog.dismiss();
						 DLog.w("jiran e", e.toString());
					 }
					 super.onSuccess(jobj);
				 }

				 @Override
				 public void onFailure(Throwable e) {
					super.onFailure(e);
					mProgressDialog.dismiss();
					DLog.e("jiran up", "onFailure  "+e.toString());
				 }
				 });

		 	}catch(Exception e)
		 	{
		 		mProgressDialog.dismiss();
		 	}

		return true;
	}

	/**
	 * Decodes the bundled profile_image drawable, encodes it to PNG in memory, and uploads it
	 * through the same endpoint and field as requestUpload, but without the progress dialog.
	 */
	public void clickEventInit(View v)
	{
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.profile_image);
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG,0 /* Ignored for PNGs */ , blob);
		byte[] bitmapdata = blob.toByteArray();
		ByteArrayInputStream is = new ByteArrayInputStream(bitmapdata);

		 try{

			 MimeTypeMap mime = MimeTypeMap.getSingleton();
			 String contentType = mime.getMimeTypeFromExtension("png");

			 RequestParams params = new RequestParams(); // parsing하여 넣기
			 params.put("Filedata", is,"profile.png",contentType);

			 AsyncHttpClient client = HttpUtils.getClient(); // 초기화 된 client
			 // On success iv reloads from the returned URL, so the reset is shown only after the
			 // server accepts it.
			 client.post(ServerConn.URL + ServerConn.addProfileUrl, params, new JsonHttpResponseHandler(){

				 @Override
				 public void onSuccess(JSONObject jobj) {
					 DLog.d("jiran jobj", jobj.toString());
					 try
					 {
						 if(jobj.getBoolean("success"))
						 {
							 JSONObject dataObj = jobj.getJSONObject("data");
							 Picasso.with(getBaseContext()).load(dataObj.getString("profile_image")).into(iv);

						 }
					 }
					 catch(Exception e)
					 {

					 	DLog.w("jiran e", e.toString());
					 }
					 super.onSuccess(jobj);
				 }

				 @Override
				 public void onFailure(Throwable e) {
					super.onFailure(e);

					DLog.e("jiran up", "onFailure  "+e.toString());
				 }
				 });

		 	}catch(Exception e)
		 	{
		 	}
	}

}
