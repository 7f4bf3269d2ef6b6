/*
 * Drives a print job through a chain of asynchronous relay requests, each started only from the
 * success callback of the one before. onCreate starts the registration, its success starts the
 * printer search, and the search sends one status request per printer found. A tap on a row picks
 * the printer and reloads the paper spinner. The print button checks the form, writes the choices
 * into PrintInfo's static fields and asks for the upload address, so those fields must be set
 * before sendFile runs. uploadFile reads them back for a cached file.
 */
package com.pelvomex.officebox;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvomex.officebox.adapter.PrinterAdapter;
import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.DownloadProgress;
import com.pelvomex.officebox.common.JSONData;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.common.PrintInfo;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.data.PrinterItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.dec.FileCoder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prints one file (extra "printitem") through the print relay at PrintInfo.URL: registers the
 * user by the login's print_id (User_Regist), lists the printers the relay has for it
 * (Agent_Search) and asks whether each is on (Agent_Status); once a printer, the paper, the
 * orientation and the copies are chosen, it asks the relay where to upload (Upload_Prepare).
 * The file is then sent by DownloadProgress (opentype 4), or, with extra "recent", from the
 * encrypted cache.
 */
public class PrintActivity extends AppCompatActivity {
	String TAG = "jiran PrintActivity";

	/**
	 * Papers offered when the relay names none for a printer.
	 */
	static final List<String> DEFAULT_PAPERS = Arrays.asList("A4", "A3", "B5", "Letter");

	/**
	 * The file to print; onCreate ends the screen when this extra is missing.
	 */
	MyListItem item;
	/**
	 * True when the item is an encrypted cache file, which sendFile decrypts here instead of
	 * handing it to DownloadProgress.
	 */
	boolean isRecent;

	ListView lvPrinter;
	TextView txtNoPrinter;
	ProgressBar mProgressBar;
	Spinner spnPaper;
	RadioGroup rgOrientation;
	EditText edtCopies;
	Button btnPrint;

	/**
	 * Backing list of mPrinterAdapter, which holds this same instance. It is changed in place,
	 * never replaced, so notifyDataSetChanged shows the new rows.
	 */
	ArrayList<PrinterItem> printerList = new ArrayList<PrinterItem>();
	PrinterAdapter mPrinterAdapter;
	/**
	 * The printer picked by the last tap, null until then; clickEventPrint refuses to print while
	 * it is null.
	 */
	PrinterItem mSelected;
	/**
	 * Shown labels and sent sizes at matching indexes. setPaperList replaces both together, and
	 * the search adds one size per label, so a spinner index is valid in both.
	 */
	List<String> mPaperLabels = DEFAULT_PAPERS;
	List<String> mPaperSizes = DEFAULT_PAPERS;

	AsyncHttpClient mClient;
	ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print);
		setTitle(getResources().getString(R.string.print));

		item = (MyListItem) getIntent().getSerializableExtra("printitem");
		isRecent = getIntent().getBooleanExtra("recent", false);
		// A missing item ends the screen before any view is bound or any request is sent.
		if (item == null) {
			finish();
			return;
		}

		((TextView) findViewById(R.id.txt_print_file)).setText(item.getName());
		lvPrinter = (ListView) findViewById(R.id.lv_printer);
		txtNoPrinter = (TextView) findViewById(R.id.txt_no_printer);
		mProgressBar = (ProgressBar) findViewById(R.id.prg_print);
		spnPaper = (Spinner) findViewById(R.id.spn_paper);
		rgOrientation = (RadioGroup) findViewById(R.id.rg_orientation);
		edtCopies = (EditText) findViewById(R.id.edt_copies);
		btnPrint = (Button) findViewById(R.id.btn_print);

		mPrinterAdapter = new PrinterAdapter(this, printerList);
		lvPrinter.setAdapter(mPrinterAdapter);
		lvPrinter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectPrinter(position);
			}
		});
		// Fills the spinner with the default papers before any printer is chosen.
		setPaperList(null);

		mClient = new HttpUtils.Client();
		// A 30 000 ms timeout for every relay call of this screen, since they all share this
		// client.
		mClient.setTimeout(30 * 1000);
		// Starts the request chain; the printer list appears only after registration and search
		// both succeed.
		requestUserRegist();
	}

	@Override
	public void onBackPressed() {
		// back to the list the file came from, which needs no PIN
		CommonInfo.PINCODE_RELEASE = true;
		super.onBackPressed();
	}

	/**
	 * Replaces the printer list with a message and disables printing; used for each failure before
	 * a list exists and for an empty list.
	 */
	void showMessage(String msg) {
		mProgressBar.setVisibility(View.GONE);
		lvPrinter.setVisibility(View.INVISIBLE);
		txtNoPrinter.setText(msg);
		txtNoPrinter.setVisibility(View.VISIBLE);
		btnPrint.setEnabled(false);
	}

	/**
	 * Registers this user with the relay by the print_id the login gave.
	 */
	void requestUserRegist() {
		// The spinner stays until showMessage or a non-empty search result hides it.
		mProgressBar.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		params.put("print_id", PrintInfo.PRINT_ID);
		params.put("user_id", LoginUser.user_id);
		params.put("device", AppUtils.getDevicesUUID(this));
		mClient.post(PrintInfo.URL + PrintInfo.User_Regist, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				DLog.d(TAG, "User_Regist " + response.toString());
				if (JSONData.getBoolean(response, "success")) {
					requestAgentSearch();
				} else {
					// The relay's error text comes under "all"; an empty text falls back to the
					// generic relay error.
					String msg = JSONData.getString(response, "all");
					showMessage(msg.length() > 0 ? msg : getResources().getString(R.string.print_err_relay));
				}
				super.onSuccess(response);
			}

			@Override
			public void onFailure(Throwable e) {
				showMessage(getResources().getString(R.string.print_err_relay));
				super.onFailure(e);
			}
		});
	}

	/**
	 * The printers of this print_id: data[{uaid, agent, printer, ip, port, status, grayscale,
	 * label[], size[]}], label and size naming the papers in step.
	 */
	void requestAgentSearch() {
		RequestParams params = new RequestParams();
		params.put("print_id", PrintInfo.PRINT_ID);
		mClient.post(PrintInfo.URL + PrintInfo.Agent_Search, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				DLog.d(TAG, "Agent_Search " + response.toString());
				try {
					// Cleared before parsing so a repeated search does not add duplicates; if
					// parsing throws, the printers read so far stay in the list.
					printerList.clear();
					// An unsuccessful answer or null data leaves the list empty, which leads to
					// the no-printer message below.
					if (JSONData.getBoolean(response, "success") && !response.isNull("data")) {
						JSONArray printers = response.getJSONArray("data");
						for (int i = 0; i < printers.length(); i++) {
							JSONObject c = printers.getJSONObject(i);
							PrinterItem p = new PrinterItem();
							p.setUaid(JSONData.getString(c, "uaid"));
							p.setAgent(JSONData.getString(c, "agent"));
							p.setPrinter(JSONData.getString(c, "printer"));
							p.setIp(JSONData.getString(c, "ip"));
							p.setPort(JSONData.getString(c, "port"));
							p.setGrayscale(JSONData.getInt(c, "grayscale", 0));
							p.setStatus(JSONData.getBoolean(c, "status"));
							p.setSelect(false);
							if (!c.isNull("label")) {
								JSONArray labels = c.getJSONArray("label");
								// Each label gets a size: the size at the same index, or the label
								// itself when the size array is missing or shorter. Example:
								// labels ["A4","Letter"] with sizes ["A4"] give sizes
								// ["A4","Letter"].
								JSONArray sizes = c.isNull("size") ? new JSONArray() : c.getJSONArray("size");
								for (int j = 0; j < labels.length(); j++) {
									p.addlabelList(labels.getString(j));
									p.addSizeList(j < sizes.length() ? sizes.getString(j) : labels.getString(j));
								}
							}
							printerList.add(p);
						}
					}
				} catch (Exception e) {
					DLog.e(TAG, e.toString());
				}

				if (printerList.size() == 0) {
					showMessage(getResources().getString(R.string.print_no_printer));
				} else {
					mProgressBar.setVisibility(View.GONE);
					txtNoPrinter.setVisibility(View.GONE);
					lvPrinter.setVisibility(View.VISIBLE);
					mPrinterAdapter.notifyDataSetChanged();
					// One status request per printer; the answers may arrive in any order, and
					// each one updates only its own item.
					for (PrinterItem p : printerList)
						requestAgentStatus(p);
				}
				super.onSuccess(response);
			}

			@Override
			public void onFailure(Throwable e) {
				showMessage(getResources().getString(R.string.print_err_relay));
				super.onFailure(e);
			}
		});
	}

	/**
	 * Whether the printer is on now (status).
	 */
	void requestAgentStatus(final PrinterItem printer) {
		RequestParams params = new RequestParams();
		params.put("uaid", printer.getUaid());
		params.put("printer", printer.getPrinter());
		mClient.post(PrintInfo.URL + PrintInfo.Agent_Status, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				// Only a successful answer changes the status; otherwise the value read by the
				// search stays.
				if (JSONData.getBoolean(response, "success")) {
					printer.setStatus(JSONData.getBoolean(response, "status"));
					mPrinterAdapter.notifyDataSetChanged();
				}
				super.onSuccess(response);
			}
		});
	}

	/**
	 * Keeps exactly one item marked, loads that printer's papers and enables printing. The
	 * position comes from the list view, so it indexes printerList directly.
	 */
	void selectPrinter(int position) {
		for (PrinterItem p : printerList)
			p.setSelect(false);
		mSelected = printerList.get(position);
		mSelected.setSelect(true);
		mPrinterAdapter.notifyDataSetChanged();
		setPaperList(mSelected);
		btnPrint.setEnabled(true);
	}

	/**
	 * The papers the printer offers: labels to show, sizes to send (a size like "210x297" is a
	 * custom paper).
	 */
	void setPaperList(PrinterItem p) {
		// A null printer or one with no labels falls back to the defaults.
		if (p != null && p.getLabelList().size() > 0) {
			mPaperLabels = p.getLabelList();
			mPaperSizes = p.getSizeList();
		} else {
			mPaperLabels = DEFAULT_PAPERS;
			mPaperSizes = DEFAULT_PAPERS;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mPaperLabels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnPaper.setAdapter(adapter);
		int a4 = mPaperLabels.indexOf("A4");
		// Preselects A4 when it is offered, else the first entry; for example, labels
		// ["Letter","A4"] select index 1.
		spnPaper.setSelection(a4 < 0 ? 0 : a4);
	}

	/**
	 * Checks in order that a printer is chosen, that it is online and that copies is between 1 and
	 * 99; blank or non-numeric input counts as 0 and is rejected.
	 */
	public void clickEventPrint(View v) {
		if (mSelected == null) {
			Toast.makeText(this, getResources().getString(R.string.print_choose_printer), Toast.LENGTH_SHORT).show();
			return;
		}
		if (!mSelected.getStatus()) {
			Toast.makeText(this, getResources().getString(R.string.print_offline), Toast.LENGTH_SHORT).show();
			return;
		}
		int copies;
		try {
			copies = Integer.parseInt(edtCopies.getText().toString().trim());
		} catch (NumberFormatException e) {
			copies = 0;
		}
		if (copies < 1 || copies > 99) {
			Toast.makeText(this, getResources().getString(R.string.print_err_copies), Toast.LENGTH_SHORT).show();
			return;
		}

		// the values DownloadProgress and the cache upload send
		int idx = spnPaper.getSelectedItemPosition();
		// With no spinner selection the position is -1, and index 0 is used.
		if (idx < 0)
			idx = 0;
		PrintInfo.reqPaper = mPaperLabels.get(idx);
		// A missing or empty size sends the label instead; for example, label "A4" with size ""
		// sends "A4".
		PrintInfo.reqPaperSize = idx < mPaperSizes.size() && mPaperSizes.get(idx).length() > 0 ? mPaperSizes.get(idx) : PrintInfo.reqPaper;
		boolean landscape = rgOrientation.getCheckedRadioButtonId() == R.id.rb_landscape;
		// Two forms of the same choice; uploadFile takes its orientation from the number.
		PrintInfo.reqRotateNum = landscape ? "1" : "0";
		PrintInfo.reqRotate = landscape ? "LANDSCAPE" : "PORTRAIT";
		PrintInfo.reqCount = String.valueOf(copies);
		// Kept in PrintInfo so the upload step sends to this printer.
		PrintInfo.mPrinterItem = mSelected;

		requestUploadPrepare();
	}

	/**
	 * The relay answers the address the file goes to (upload_url).
	 */
	void requestUploadPrepare() {
		// Disabled so a second tap cannot start a parallel prepare; both callbacks enable it
		// again.
		btnPrint.setEnabled(false);
		RequestParams params = new RequestParams();
		params.put("print_id", PrintInfo.PRINT_ID);
		params.put("uaid", mSelected.getUaid());
		params.put("agent", mSelected.getAgent());
		params.put("printer", mSelected.getPrinter());
		mClient.post(PrintInfo.URL + PrintInfo.Upload_Prepare, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				btnPrint.setEnabled(true);
				String url = JSONData.getString(response, "upload_url");
				if (JSONData.getBoolean(response, "success") && url.length() > 0) {
					// An address starting with "/" is joined to PrintInfo.URL; any other address
					// is used as it is.
					PrintInfo.upload_url = url.startsWith("/") ? PrintInfo.URL + url : url;
					sendFile();
				} else {
					Toast.makeText(PrintActivity.this, getResources().getString(R.string.print_err_relay), Toast.LENGTH_SHORT).show();
				}
				super.onSuccess(response);
			}

			@Override
			public void onFailure(Throwable e) {
				btnPrint.setEnabled(true);
				Toast.makeText(PrintActivity.this, getResources().getString(R.string.print_err_relay), Toast.LENGTH_SHORT).show();
				super.onFailure(e);
			}
		});
	}

	/**
	 * Two upload paths: a recent item is decrypted here and posted by uploadFile, and any other
	 * item goes to DownloadProgress with opentype 4.
	 */
	void sendFile() {
		if (isRecent) {
			sendCachedFile();
		} else {
			// downloads (or takes from the cache) and uploads; closes this screen when sent
			new DownloadProgress(this).toSendFile(item, 4);
		}
	}

	// ****************************************************************************************
	// From Recent: the item is the encrypted cache file itself
	// ****************************************************************************************

	File mPlainFile;

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there. It
	 * closes the wait dialog, then uploads on what 0 and shows an error on any other value.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mProgressDialog.dismiss();
			if (msg.what == 0) {
				uploadFile(mPlainFile);
			} else {
				Toast.makeText(PrintActivity.this, getResources().getString(R.string.err_unknown), Toast.LENGTH_SHORT).show();
			}
		}
	};

	void sendCachedFile() {
		// A dialog that cannot be cancelled blocks the screen until the worker thread reports.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.prog_wait));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		// The plain copy goes into descDir under only the last path part of the item's name.
		mPlainFile = new File(CommonInfo.descDir + new File(item.getName()).getName());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Decrypts on a worker thread with the key kept in the preferences; it reports
					// 0 on success and 1 on any exception.
					new FileCoder(CommonInfo.getSecureKey()).decrypt(new File(item.getPath()), mPlainFile);
					mHandler.sendEmptyMessage(0);
				} catch (Exception e) {
					DLog.e(TAG, e.toString());
					mHandler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	/**
	 * The print upload DownloadProgress sends, with the decrypted copy.
	 */
	void uploadFile(File file) {
		// Builds the multipart form from the PrintInfo choices. A size with x or X, like
		// "210x297", is sent as paper CUSTOM with that size, and any other size sends the label.
		// If building the form fails, for example when the file cannot be opened, an error is
		// shown and nothing is sent.
		RequestParams params = new RequestParams();
		try {
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.getExtension());
			params.put("uaid", PrintInfo.mPrinterItem.getUaid());
			params.put("agent", PrintInfo.mPrinterItem.getAgent());
			params.put("file", new FileInputStream(file), item.getName(), mimeType);
			params.put("filename", item.getName());
			params.put("extension", "." + item.getExtension());
			if (PrintInfo.reqPaperSize.contains("x") || PrintInfo.reqPaperSize.contains("X")) {
				params.put("paper", "CUSTOM");
				params.put("custompapersize", PrintInfo.reqPaperSize);
			} else {
				params.put("paper", PrintInfo.reqPaper);
			}
			params.put("orientation", PrintInfo.reqRotateNum.equals("0") ? "PORTRAIT" : "LANDSCAPE");
			params.put("copies", PrintInfo.reqCount);
			params.put("collated", "1");
			params.put("eco", PrintInfo.reqColor);
			params.put("fill", PrintInfo.reqFill);
			params.put("printer", PrintInfo.mPrinterItem.getPrinter());
		} catch (Exception e) {
			DLog.e(TAG, e.toString());
			Toast.makeText(this, getResources().getString(R.string.err_unknown), Toast.LENGTH_SHORT).show();
			return;
		}

		btnPrint.setEnabled(false);
		mClient.post(PrintInfo.upload_url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				DLog.i(TAG, "print " + response.toString());
				// A response without "success" counts as success, because the default is true.
				// Success closes the screen; otherwise the relay's "all" text is shown and the
				// button is enabled again.
				if (JSONData.getBoolean(response, "success", true)) {
					Toast.makeText(PrintActivity.this, "Success!", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					btnPrint.setEnabled(true);
					Toast.makeText(PrintActivity.this, JSONData.getString(response, "all"), Toast.LENGTH_SHORT).show();
				}
				super.onSuccess(response);
			}

			@Override
			public void onFailure(Throwable e) {
				btnPrint.setEnabled(true);
				Toast.makeText(PrintActivity.this, getResources().getString(R.string.print_err_relay), Toast.LENGTH_SHORT).show();
				super.onFailure(e);
			}
		});
	}
}
