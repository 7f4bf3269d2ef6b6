/*
 * Lets the user narrow a log search by a date range and one category of codes, posts the search to
 * the server, and shows the results as a list that loads more pages on scroll. init() runs on
 * every resume and binds the activity's views, listeners and the default range. onClick and the
 * two date listeners edit the shared filter state (sYear..eDay, isDate, isCode, codeSet).
 * requestList(true, "") starts a fresh search. onScroll then calls requestList(false, regdate of
 * the last row), which uses that regdate as the next page's end_date. mLockListView and
 * isEndOfList decide when onScroll may request again.
 */
package com.pelvomex.officebox.fragment;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvomex.officebox.MainActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officebox.adapter.LogAdapter;
import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.data.LogItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogFragment extends Fragment implements AbsListView.OnScrollListener,
		View.OnClickListener {
	/**
	 * Retaining the instance keeps the fields across configuration changes. init() relies on this:
	 * a non-zero sYear means the range is kept, and a non-null mLogAdapter means the lock is left
	 * alone.
	 */
	public LogFragment() {
		setRetainInstance(true);
	}

	ListView mListView;

	ProgressBar mProgressBar;

	LayoutInflater mInflater;
	View listFooter;
	/**
	 * True while a request is in flight and before the first successful search. onScroll requests
	 * nothing while it is set.
	 */
	boolean mLockListView;

	MainActivity mMainActivity;

	LogAdapter mLogAdapter;

	/**
	 * Holds the rows shown by mLogAdapter. requestList(true, ...) and viewSearch() replace it with
	 * a new empty list, and later pages append to it.
	 */
	ArrayList<LogItem> logList;
	RelativeLayout layoutSearch, layoutList, layoutSearchStart, layoutStart,
			layoutEnd, layoutLogin, layoutAuto, layoutUsage, layoutExternal,
			layoutPrint;
	ImageView ivLogin, ivAuto, ivUsage, ivExternal, ivPrint;
	TextView txtStart, txtEnd, txtTitleStart, txtTitleEnd, txtLogin, txtAuto,
			txtUsage, txtExternal, txtPrint;
	CheckBox checkDate, checkCode;
	/**
	 * Months are stored 1-based, as shown and as sent to the server. The date pickers take and
	 * return 0-based months, so onClick subtracts 1 and the listeners add 1.
	 */
	int sYear, sMonth, sDay;
	int eYear, eMonth, eDay;
	/**
	 * These copy the checkbox states through their listeners. They start false, so dates and codes
	 * are sent empty until a box is checked.
	 */
	boolean isDate, isCode;

	/**
	 * A pipe-separated list of codes for the chosen category, sent as "code" only while isCode is
	 * set. It is emptied when the code box is unchecked.
	 */
	String codeSet = "";

	public static boolean isShowList = false;
	/**
	 * Set when a response holds zero or one rows; stops onScroll from asking for more. Cleared by
	 * a new first search or by viewSearch().
	 */
	boolean isEndOfList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The views used later are looked up through the activity, not through this returned view,
		// so they are found only once it is attached.
		return inflater.inflate(R.layout.frag_log, null);
	}

	@Override
	public void onResume() {
		// Runs before super.onResume() on every resume, so views, listeners and the footer are
		// rebound each time the fragment returns.
		init();
		super.onResume();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires when the last visible row reaches the end of the list. With 20 rows plus the
		// footer (total 21) and 8 visible, it fires once the first visible index is 13, because 13
		// >= 21 - 8.
		if (firstVisibleItem >= (totalItemCount - visibleItemCount)
				&& totalItemCount != 0 && !mLockListView && !isEndOfList
				&& logList.size() > 0) {
			// The last row's regdate becomes the next page's end_date, so each page continues from
			// where the previous one stopped.
			requestList(false, logList.get(logList.size() - 1).regdate);
		}
	}

	void init() {
		mMainActivity = (MainActivity) getActivity();
		// The shared refresh item stays hidden until a search succeeds.
		MainActivity.menuRefresh.setVisible(false);
		layoutSearch = (RelativeLayout) getActivity().findViewById(
				R.id.layout_log_search);
		layoutList = (RelativeLayout) getActivity().findViewById(
				R.id.layout_list);

		layoutSearchStart = (RelativeLayout) getActivity().findViewById(
				R.id.layout_search_start);
		layoutStart = (RelativeLayout) getActivity().findViewById(
				R.id.layout_start);
		layoutEnd = (RelativeLayout) getActivity().findViewById(R.id.layout_end);
		layoutLogin = (RelativeLayout) getActivity().findViewById(
				R.id.layout_login);
		layoutAuto = (RelativeLayout) getActivity().findViewById(
				R.id.layout_autoupload);
		layoutUsage = (RelativeLayout) getActivity().findViewById(
				R.id.layout_usage);
		layoutExternal = (RelativeLayout) getActivity().findViewById(
				R.id.layout_external);
		layoutPrint = (RelativeLayout) getActivity().findViewById(
				R.id.layout_print);

		ivLogin = (ImageView) getActivity().findViewById(R.id.iv_login);
		ivAuto = (ImageView) getActivity().findViewById(R.id.iv_autoupload);
		ivUsage = (ImageView) getActivity().findViewById(R.id.iv_usage);
		ivExternal = (ImageView) getActivity().findViewById(R.id.iv_external);
		ivPrint = (ImageView) getActivity().findViewById(R.id.iv_print);

		checkDate = (CheckBox) getActivity().findViewById(R.id.chk_date);
		checkCode = (CheckBox) getActivity().findViewById(R.id.chk_code);

		txtStart = (TextView) getActivity().findViewById(R.id.txt_start);
		txtEnd = (TextView) getActivity().findViewById(R.id.txt_end);

		txtTitleStart = (TextView) getActivity().findViewById(R.id.title_start);
		txtTitleEnd = (TextView) getActivity().findViewById(R.id.title_end);
		txtLogin = (TextView) getActivity().findViewById(R.id.title_login);
		txtAuto = (TextView) getActivity().findViewById(R.id.title_auto);
		txtUsage = (TextView) getActivity().findViewById(R.id.title_usage);
		txtExternal = (TextView) getActivity()
				.findViewById(R.id.title_external);
		txtPrint = (TextView) getActivity().findViewById(R.id.title_print);

		mListView = (ListView) getActivity().findViewById(R.id.lv);
		mProgressBar = (ProgressBar) getActivity().findViewById(R.id.prg);

		// Paging stays locked until the first successful search. This keeps onScroll from using a
		// logList that has not been created. A resume over a shown list keeps its lock as it is.
		if (mLogAdapter == null)
			mLockListView = true;

		mInflater = (LayoutInflater) mMainActivity
				.getSystemService(mMainActivity.LAYOUT_INFLATER_SERVICE);
		// The footer stays visible while more pages may exist, and is hidden once paging ends.
		// Added once per list view, as init() runs on every resume.
		if (mListView.getFooterViewsCount() == 0) {
			listFooter = mInflater.inflate(R.layout.list_log_footer, null);
			mListView.addFooterView(listFooter);
		}
		// Setting the listener again on each resume replaces the earlier one, so scroll events are
		// not doubled.
		mListView.setOnScrollListener(this);

		checkDate
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checking the box turns the date texts black. Unchecking greys them; the
						// dates stay stored but are not sent.
						isDate = isChecked;
						if (isDate) {
							txtStart.setTextColor(Color.BLACK);
							txtEnd.setTextColor(Color.BLACK);
							txtTitleStart.setTextColor(Color.BLACK);
							txtTitleEnd.setTextColor(Color.BLACK);
						} else {
							txtStart.setTextColor(0xffa1a1a1);
							txtEnd.setTextColor(0xffa1a1a1);
							txtTitleStart.setTextColor(0xffa1a1a1);
							txtTitleEnd.setTextColor(0xffa1a1a1);
						}
					}
				});

		checkCode
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Unchecking also clears codeSet and every category marker. Re-checking
						// therefore starts with no category selected rather than the old one.
						isCode = isChecked;
						if (isCode) {
							txtLogin.setTextColor(Color.BLACK);
							txtAuto.setTextColor(Color.BLACK);
							txtUsage.setTextColor(Color.BLACK);
							txtExternal.setTextColor(Color.BLACK);
							txtPrint.setTextColor(Color.BLACK);
						} else {
							txtLogin.setTextColor(0xffa1a1a1);
							txtAuto.setTextColor(0xffa1a1a1);
							txtUsage.setTextColor(0xffa1a1a1);
							txtExternal.setTextColor(0xffa1a1a1);
							txtPrint.setTextColor(0xffa1a1a1);
							codeSet = "";
							ivLogin.setVisibility(View.INVISIBLE);
							ivAuto.setVisibility(View.INVISIBLE);
							ivUsage.setVisibility(View.INVISIBLE);
							ivExternal.setVisibility(View.INVISIBLE);
							ivPrint.setVisibility(View.INVISIBLE);
						}
					}
				});
		// The default range is set once; a resume shows the range already chosen.
		if (sYear == 0)
			setDate();
		else
			updateDisplay();
		layoutStart.setOnClickListener(this);
		layoutEnd.setOnClickListener(this);
		layoutLogin.setOnClickListener(this);
		layoutAuto.setOnClickListener(this);
		layoutUsage.setOnClickListener(this);
		layoutExternal.setOnClickListener(this);
		layoutPrint.setOnClickListener(this);
		layoutSearchStart.setOnClickListener(this);
	}

	/**
	 * The default range runs from 14 days ago to today. Calendar.add crosses month and year
	 * bounds; for example, the 5th of a month yields a day of the previous month.
	 */
	private void setDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -14);

		sYear = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, so February (1) is stored as 2.
		sMonth = calendar.get(Calendar.MONTH) + 1;
		sDay = calendar.get(Calendar.DAY_OF_MONTH);

		Calendar todayCal = Calendar.getInstance();

		eYear = todayCal.get(Calendar.YEAR);
		eMonth = todayCal.get(Calendar.MONTH) + 1;
		eDay = todayCal.get(Calendar.DAY_OF_MONTH);
		updateDisplay();
	}

	/**
	 * Accepts a new start date only if it is not after now and not after the stored end date;
	 * otherwise it shows a toast and keeps the old start.
	 */
	private DatePickerDialog.OnDateSetListener startSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Date currentDate = new Date();
			Calendar currentCal = Calendar.getInstance();
			Calendar selectedCal = Calendar.getInstance();
			currentCal.setTime(currentDate);
			// Only year, month and day are replaced; the time of day stays at the moment
			// getInstance() was called.
			selectedCal.set(year, monthOfYear, dayOfMonth);

			DLog.e("applog ", selectedCal.getTime() + "");
			if (selectedCal.after(currentCal)) {
				Toast.makeText(
						mMainActivity,
						mMainActivity.getResources().getString(
								R.string.msg_after_today), Toast.LENGTH_SHORT)
						.show();
			} else {
				Calendar startCal = Calendar.getInstance();
				// Built with the 1-based month to match endCal. selectedCal above uses the
				// 0-based month, because it is checked against the real current date.
				startCal.set(year, (monthOfYear + 1), dayOfMonth);

				Calendar endCal = Calendar.getInstance();
				endCal.set(eYear, (eMonth), eDay);

				// A start equal to the end day is accepted. Both calendars share the same shifted
				// month, so only their order matters.
				if (endCal.before(startCal)) {
					Toast.makeText(
							mMainActivity,
							mMainActivity.getResources().getString(
									R.string.msg_after_end),
							Toast.LENGTH_SHORT).show();
				} else {
					sYear = year;
					sMonth = (monthOfYear + 1);
					sDay = dayOfMonth;
					updateDisplay();
				}
			}
		}
	};

	/**
	 * Mirrors startSetListener: the chosen end must not be after now and must not come before the
	 * stored start.
	 */
	private DatePickerDialog.OnDateSetListener endSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Date currentDate = new Date();
			Calendar currentCal = Calendar.getInstance();
			Calendar selectedCal = Calendar.getInstance();
			currentCal.setTime(currentDate);
			selectedCal.set(year, monthOfYear, dayOfMonth);
			DLog.e("applog ", selectedCal.getTime() + "");
			if (selectedCal.after(currentCal)) {
				Toast.makeText(
						mMainActivity,
						mMainActivity.getResources().getString(
								R.string.msg_after_today), Toast.LENGTH_SHORT)
						.show();
			} else {
				Calendar startCal = Calendar.getInstance();
				// sMonth is already 1-based, which matches endCal's month + 1 below, so the two
				// compare on the same footing.
				startCal.set(sYear, sMonth, sDay);

				Calendar endCal = Calendar.getInstance();
				endCal.set(year, (monthOfYear + 1), dayOfMonth);

				if (startCal.after(endCal)) {
					Toast.makeText(
							mMainActivity,
							mMainActivity.getResources().getString(
									R.string.msg_after_start),
							Toast.LENGTH_SHORT).show();
				} else {
					eYear = year;
					eMonth = (monthOfYear + 1);
					eDay = dayOfMonth;
					updateDisplay();
				}
			}
		}
	};

	/**
	 * Shows year-month-day with no zero padding, so month 3 prints as "3", not "03".
	 */
	private void updateDisplay() {
		txtStart.setText(new StringBuilder().append(sYear).append("-")
				.append(sMonth).append("-").append(sDay));
		txtEnd.setText(new StringBuilder().append(eYear).append("-")
				.append(eMonth).append("-").append(eDay));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_start: {
			// The picker opens only while dates are enabled, starting from the stored start date
			// with its month made 0-based again.
			if (isDate)
				new DatePickerDialog(mMainActivity, startSetListener, sYear,
						(sMonth - 1), sDay).show();
			break;
		}
		case R.id.layout_end: {
			if (isDate)
				new DatePickerDialog(mMainActivity, endSetListener, eYear,
						(eMonth - 1), eDay).show();
			break;
		}
		case R.id.layout_search_start: {
			// Starts a new search from the first page. The empty cursor is not used, because FIRST
			// takes end_date from the picked end date.
			requestList(true, "");
			break;
		}
		case R.id.layout_login: {
			// Category rows do nothing unless codes are enabled. Each row replaces codeSet and
			// shows only its own marker, so one category is active at a time.
			if (!isCode)
				return;
			codeSet = "1100|1101|1102|1120";
			ivLogin.setVisibility(View.VISIBLE);
			ivAuto.setVisibility(View.INVISIBLE);
			ivUsage.setVisibility(View.INVISIBLE);
			ivExternal.setVisibility(View.INVISIBLE);
			ivPrint.setVisibility(View.INVISIBLE);
			break;
		}
		case R.id.layout_autoupload: {
			if (!isCode)
				return;
			codeSet = "2112|9200";
			ivLogin.setVisibility(View.INVISIBLE);
			ivAuto.setVisibility(View.VISIBLE);
			ivUsage.setVisibility(View.INVISIBLE);
			ivExternal.setVisibility(View.INVISIBLE);
			ivPrint.setVisibility(View.INVISIBLE);
			break;
		}
		case R.id.layout_usage: {
			if (!isCode)
				return;
			codeSet = "2110|2111|2113";
			ivLogin.setVisibility(View.INVISIBLE);
			ivAuto.setVisibility(View.INVISIBLE);
			ivUsage.setVisibility(View.VISIBLE);
			ivExternal.setVisibility(View.INVISIBLE);
			ivPrint.setVisibility(View.INVISIBLE);
			break;
		}
		case R.id.layout_external: {
			if (!isCode)
				return;
			codeSet = "2100|2101|9300|9301";
			ivLogin.setVisibility(View.INVISIBLE);
			ivAuto.setVisibility(View.INVISIBLE);
			ivUsage.setVisibility(View.INVISIBLE);
			ivExternal.setVisibility(View.VISIBLE);
			ivPrint.setVisibility(View.INVISIBLE);
			break;
		}
		case R.id.layout_print: {
			if (!isCode)
				return;
			codeSet = "9100|9101|9102";
			ivLogin.setVisibility(View.INVISIBLE);
			ivAuto.setVisibility(View.INVISIBLE);
			ivUsage.setVisibility(View.INVISIBLE);
			ivExternal.setVisibility(View.INVISIBLE);
			ivPrint.setVisibility(View.VISIBLE);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Returns the current moment minus seven days.
	 */
	private Date getBeforeWeek() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -7);
		return cal.getTime();
	}

	/**
	 * Formats with zero padding as yyyy-MM-dd, unlike updateDisplay and requestList.
	 */
	@SuppressLint("SimpleDateFormat")
	private String getPeriod(Date date) {
		SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd");
		return simpleDateformat.format(date);
	}

	/**
	 * Sets the lock first so onScroll cannot start a second request before this one ends. "limit"
	 * is always sent empty.
	 */
	public void requestList(final boolean FIRST, final String end) {
		mLockListView = true;
		RequestParams params = new RequestParams();
		params.put("limit", "");
		if (isCode)
			params.put("code", codeSet);
		else
			params.put("code", "");
		if (isDate) {
			// The start is sent as the first second of sDay, e.g. "sYear-sMonth-sDay 00:00:00"
			// with no zero padding.
			params.put("start_date", sYear + "-" + sMonth + "-" + sDay
					+ " 00:00:00");
		} else {
			params.put("start_date", "");
		}

		// A first request resets paging, shows the progress bar over the hidden list, and bounds
		// the range by the last second of the picked end day. Later pages send the cursor regdate
		// instead.
		if (FIRST) {
			isEndOfList = false;
			logList = new ArrayList<LogItem>();
			listFooter.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.INVISIBLE);
			if (isDate) {
				params.put("end_date", eYear + "-" + eMonth + "-" + eDay
						+ " 23:59:59");
			} else {
				params.put("end_date", "");
			}
		} else {
			params.put("end_date", end);
		}

		DLog.i("applog code", codeSet + "        " + end);
		DLog.i("applog start_date", sYear + "-" + sMonth + "-" + sDay
				+ " 00:00:00");
		DLog.i("applog end_date", eYear + "-" + eMonth + "-" + eDay
				+ " 23:59:59");

		HttpUtils.getClient().post(ServerConn.URL + ServerConn.logListUrl,
				params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						JSONArray jsonarray;
						DLog.v("applog", response.toString());
						try {
							// Each entry in "data" becomes a LogItem. getString throws
							// JSONException when a key is missing; the catch then skips the steps
							// below, so the panels, footer and lock stay as they were.
							if (response.getBoolean("success")) {
								jsonarray = response.getJSONArray("data");
								for (int i = 0; i < jsonarray.length(); i++) {

									JSONObject itemObject = jsonarray
											.getJSONObject(i);
									LogItem mLogItem = new LogItem();
									mLogItem.code = itemObject.getString("code");
									mLogItem.ip = itemObject.getString("ip");
									mLogItem.device_type = itemObject
											.getString("device_type");
									mLogItem.is_inside = itemObject
											.getString("is_inside");
									mLogItem.filesize = itemObject
											.getString("filesize");
									mLogItem.device_name = itemObject
											.getString("device_name");
									mLogItem.regdate = itemObject
											.getString("regdate");
									mLogItem.path = itemObject.getString("path");
									mLogItem.filename = itemObject
											.getString("filename");
									// The next page is bounded by the last row's regdate, so rows
									// carrying exactly that regdate are dropped. On the first page
									// end is "" and nothing is dropped unless regdate is empty.
									if (!mLogItem.regdate.equals(end))
										logList.add(mLogItem);
								}
								isShowList = true;
								layoutSearch.setVisibility(View.INVISIBLE);
								layoutList.setVisibility(View.VISIBLE);
								// Zero or one returned row ends paging. This includes a page that
								// held only the repeated cursor row, which was dropped above.
								if (jsonarray.length() == 1
										|| jsonarray.length() == 0) {
									isEndOfList = true;
									listFooter.setVisibility(View.GONE);
								}

								// The adapter is created only for the first page. Later pages
								// append to logList and rely on the notifyDataSetChanged call
								// below.
								if (FIRST) {
									mLogAdapter = new LogAdapter(mMainActivity,
											logList);
									mListView.setAdapter(mLogAdapter);
									mProgressBar.setVisibility(View.INVISIBLE);
									mListView.setVisibility(View.VISIBLE);
								}
								MainActivity.menuRefresh.setVisible(true);
								mLogAdapter.notifyDataSetChanged();
								// A successful page clears the lock, as does a failed request
								// below. Refusals leave mLockListView true, so onScroll issues no
								// further requests.
								mLockListView = false;

							} else if (!response.isNull("result_code")
									&& response.getString("result_code").equals(
											"01")) {
								// A result_code of "01" goes to AppUtils.logout with the server's
								// "all" message. Any other refusal only shows that message.
								AppUtils.logout(mMainActivity,
										response.getString("all"));
							} else {
								Toast.makeText(
										mMainActivity,
										response.getString("all"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						super.onSuccess(response);
					}

					@Override
					public void onFailure(Throwable e) {
						// The list shows again, and paging may try the page again on the next
						// scroll.
						mProgressBar.setVisibility(View.INVISIBLE);
						mListView.setVisibility(View.VISIBLE);
						mLockListView = false;
						Toast.makeText(mMainActivity,
								mMainActivity.getResources().getString(R.string.err_network),
								Toast.LENGTH_SHORT).show();
						super.onFailure(e);
					}
				});

	}

	/**
	 * Switches back from the results to the search panel. Paging state and the list are reset, and
	 * the footer is shown again for the next search. The adapter and the lock are left as they
	 * are.
	 */
	public void viewSearch() {
		isEndOfList = false;
		logList = new ArrayList<LogItem>();
		listFooter.setVisibility(View.VISIBLE);
		MainActivity.menuRefresh.setVisible(false);
		layoutSearch.setVisibility(View.VISIBLE);
		layoutList.setVisibility(View.INVISIBLE);
	}

	/**
	 * Builds a title-less dialog with a transparent background from dialog_log, holding start and
	 * end year, month and day fields plus ok and cancel rows. It is shown at once.
	 */
	public void dialogSearchMore() {
		final Dialog dlg = new Dialog(mMainActivity);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		RelativeLayout dialogLayout = (RelativeLayout) LayoutInflater
				.from(mMainActivity).inflate(R.layout.dialog_log, null);

		EditText start_year = (EditText) dialogLayout
				.findViewById(R.id.start_yyyy);
		EditText start_month = (EditText) dialogLayout
				.findViewById(R.id.start_mm);
		EditText start_day = (EditText) dialogLayout
				.findViewById(R.id.start_dd);
		EditText end_year = (EditText) dialogLayout.findViewById(R.id.end_yyyy);
		EditText end_month = (EditText) dialogLayout.findViewById(R.id.end_mm);
		final EditText end_day = (EditText) dialogLayout.findViewById(R.id.end_dd);
		RelativeLayout layout_ok = (RelativeLayout) dialogLayout
				.findViewById(R.id.layout_ok);
		RelativeLayout layout_cancel = (RelativeLayout) dialogLayout
				.findViewById(R.id.layout_cancel);
		
		layout_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				end_day.getText().toString();
			}
		});
		layout_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel asks the input method to show for the end-day field, then closes the
				// dialog.
				InputMethodManager im = (InputMethodManager) mMainActivity
						.getSystemService(mMainActivity.INPUT_METHOD_SERVICE);
				im.showSoftInput(end_day, 0);
				dlg.dismiss();
			}
		});

		dlg.setContentView(dialogLayout);
		dlg.show();
	}
	public void clickEventSerach(View v){
		
	}
}
