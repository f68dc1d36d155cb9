/*
 * Shows the user's cash balance and three account tables built from a JSON response, and lets the
 * user start a payment request. onCreate wires up the views and, when a network is connected, runs
 * getMyBux. Its background step parses the response into six per-status lists and one combined
 * list. Its onPostExecute then fills the balance labels, saves the amounts to the "user_pref"
 * preferences and draws the cashback, referral and payment tables from the combined list. Later,
 * the tab buttons redraw the cashback or referral table from the per-status lists. The payment
 * button reads the saved balance and runs PaymentAvailability, whose dialog of options opens the
 * chosen payment screen.
 */
package com.ixlerex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the click listener for the six tab buttons. The payment and history
 * buttons get their own anonymous listeners in onCreate.
 */
public class MyBuxActivity extends ActionBarActivity implements View.OnClickListener {
	/**
	 * A single LayoutParams built in onCreate and handed to every table row. It must exist before
	 * any row is made. That holds because the only fetch, and every tab listener, is set up after
	 * it in onCreate.
	 */
	private android.widget.TableRow.LayoutParams wrapWrapTableRowParams;
	/**
	 * Per-status row lists that getMyBux.doInBackground fills and the tab cases of onClick read.
	 * Each map is one table row, with cells under keys starting with "cash_all_" or "referal_".
	 * Each list is replaced by a new one before parsing, so a tab drawn after a fetch shows only
	 * that fetch's rows.
	 */
	private ArrayList<HashMap<String, String>> arrFinalCashAllList = new ArrayList<HashMap<String, String>>(),
			arrFinalCashPendingList = new ArrayList<HashMap<String, String>>(),
			arrFinalCashConfirmList = new ArrayList<HashMap<String, String>>(),
			arrFinalReferalAllList = new ArrayList<HashMap<String, String>>(),
			arrFinalReferalPendingList = new ArrayList<HashMap<String, String>>(),
			arrFinalReferalConfirmList = new ArrayList<HashMap<String, String>>();
	private Button btn_request_payment, btn_click_history;
	private Dialog dialog_payment;

	/**
	 * Balance strings taken from the response objects in the background step, then read by
	 * onPostExecute. When the response array has several objects, the last one parsed sets them.
	 */
	private String strCashAvailable, strCashPending, strApprovedCash, strFlipkartCash, strCashRemaining;
	private TextView tv_lbl_cash_available, tv_cash_available, tv_lbl_cash_pending, tv_cash_pending, tv_current_earning;
	/**
	 * Editor on the same "user_pref" file as myPreferences. Values put through it are stored only
	 * when onPostExecute calls commit.
	 */
	private SharedPreferences.Editor editor;
	private Typeface tf_regular;
	/**
	 * Progress dialog of getMyBux. onPreExecute creates it and onPostExecute dismisses it.
	 */
	private ProgressDialog dialog;
	private SharedPreferences myPreferences;
	private ConnectivityManager cm;
	
	/**
	 * Each holds only the newest cell made by its helper. Every call creates a fresh TextView and
	 * overwrites the field, so cells already placed in rows are not affected.
	 */
	private TextView recyclableTextViewHeader, recyclableTextView;
	private Button tab1_btn_all, tab1_btn_confirmed, tab1_btn_pending, tab2_btn_all, tab2_btn_confirmed, tab2_btn_pending;
	private int[] fixedColumnWidths = new int[] { 30, 30, 30, 30, 30, 30, 30 };
	/**
	 * Column widths in percent of screen width, read from index 1 onward. Cashback and payment
	 * rows use indexes 1 to 6, referral rows use 1 to 5. At 30 each, six columns take 180% of the
	 * screen width: on a 1080 px wide screen that is 6 × 324 = 1944 px.
	 */
	private int[] scrollableColumnWidths = new int[] { 30, 30, 30, 30, 30, 30, 30 };
	/**
	 * Cell height in raw pixels, used for header and data cells alike.
	 */
	private int fixedRowHeight = 60;
	private int fixedHeaderHeight = 60;
	private ArrayList<HashMap<String, String>> arrFinalList = new ArrayList<HashMap<String, String>>();

	private ActionBar mActionBar;
	/**
	 * getMyBux appends "&userid=" and the stored user id to url. payment_availability_url is
	 * requested unchanged. USER names the preferences file shared by myPreferences and editor.
	 */
	private String USER = "user_pref", url = "https://www.cashback.example/api/index.php?action=fetchAccountDetails", 
			payment_availability_url = "https://www.cashback.example/api/index.php?action=fetchPaymentMethod";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mybux);
		mActionBar = getSupportActionBar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The color resource is read as a string and parsed. It must be a form Color.parseColor
		// accepts, such as "#RRGGBB", or the call throws and onCreate stops here.
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getString(R.color.actionbar_bg_color))));
		getSupportActionBar().setTitle("My Bux");
		// Clears Croutons still queued from other screens, so the payment message below is the one
		// the user sees.
		Crouton.cancelAllCroutons();
		// Shows the success message only when the screen was started with the extra
		// "payment_response" equal to "1". If there is no extras bundle or no such key, the chain
		// throws NullPointerException, and the empty catch turns that into no message.
		try {
			if (getIntent().getExtras().getString("payment_response").equals("1"))
				showToastConfirm("Payment request has been submitted successfully");
		} catch (NullPointerException ne) {

		}
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// The font is loaded once here. It is applied to the labels and buttons below and, through
		// the two cell helpers, to every table cell.
		tf_regular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
		myPreferences = getSharedPreferences(USER, Context.MODE_PRIVATE);
		editor = getSharedPreferences(USER, Context.MODE_PRIVATE).edit();
		tv_current_earning = (TextView) findViewById(R.id.tv_current_earning);
		tv_lbl_cash_available = (TextView) findViewById(R.id.tv_lbl_cash_available);
		tv_cash_available = (TextView) findViewById(R.id.tv_cash_available);
		tv_lbl_cash_pending = (TextView) findViewById(R.id.tv_lbl_cash_pending);
		tv_cash_pending = (TextView) findViewById(R.id.tv_cash_pending);
		btn_request_payment = (Button) findViewById(R.id.btn_request_payment);
		btn_click_history = (Button) findViewById(R.id.btn_click_history);
		tab1_btn_all = (Button) findViewById(R.id.tab1_btn_all);
		tab1_btn_confirmed = (Button) findViewById(R.id.tab1_btn_confirmed);
		tab1_btn_pending = (Button) findViewById(R.id.tab1_btn_pending);
		tab2_btn_all = (Button) findViewById(R.id.tab2_btn_all);
		tab2_btn_confirmed = (Button) findViewById(R.id.tab2_btn_confirmed);
		tab2_btn_pending = (Button) findViewById(R.id.tab2_btn_pending);
		tv_current_earning.setTypeface(tf_regular);
		tv_lbl_cash_available.setTypeface(tf_regular);
		tv_cash_available.setTypeface(tf_regular);
		tv_lbl_cash_pending.setTypeface(tf_regular);
		tv_cash_pending.setTypeface(tf_regular);
		btn_request_payment.setTypeface(tf_regular);
		btn_click_history.setTypeface(tf_regular);
		tab1_btn_all.setTypeface(tf_regular);
		tab1_btn_confirmed.setTypeface(tf_regular);
		tab1_btn_pending.setTypeface(tf_regular);
		tab2_btn_all.setTypeface(tf_regular);
		tab2_btn_confirmed.setTypeface(tf_regular);
		tab2_btn_pending.setTypeface(tf_regular);
		
		// Must be set before any table row is built; both getMyBux and the tab listeners rely on
		// it.
		wrapWrapTableRowParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// All six tab buttons go to this activity's onClick, which chooses the table and list by
		// view id.
		tab1_btn_all.setOnClickListener(this);
		tab1_btn_confirmed.setOnClickListener(this);
		tab1_btn_pending.setOnClickListener(this);
		tab2_btn_all.setOnClickListener(this);
		tab2_btn_confirmed.setOnClickListener(this);
		tab2_btn_pending.setOnClickListener(this);
		

		btn_request_payment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The put only stages the value in the editor. The check below reads the stored
				// preference, which onPostExecute saved from the same field. The match is on exact
				// text: a stored "0.00", or no stored value at all, shows the alert. A stored "0"
				// or "0.0" goes on to fetch the payment options.
				editor.putString("tv_cash_available", strCashAvailable);
				if (myPreferences.getString("tv_cash_available", "0.00").equals("0.00"))
					showToastAlert("Oops! No funds available");
				else
					new PaymentAvailability().execute();
			}
		});

		btn_click_history.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(MyBuxActivity.this, MyClickHistoryActivity.class));
			}
		});
		
		// This is the only place the account data is fetched. A user who turns on the network from
		// the settings screen opened by showAlert sees no data until this screen is created again.
		if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {			
			new getMyBux().execute();
		} else {
			showAlert();
		}
		
	}	
	/**
	 * Builds a new header cell with a border background. Width is screenWidth × percent / 100 in
	 * whole pixels. For example, 1080 px at 30 gives 324 px, while 1000 px at 33 gives 330,
	 * because integer division drops the fraction. The height is used as raw pixels, with no
	 * density scaling, and text size 14 is in scaled pixels.
	 */
	public TextView recyclableTextViewHeader(String text, int widthInPercentOfScreenWidth, int fixedHeightInPixels) {
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		recyclableTextViewHeader = new TextView(this);
		recyclableTextViewHeader.setText(text);
		recyclableTextViewHeader.setTypeface(tf_regular);
		recyclableTextViewHeader.setTextColor(Color.BLACK);
		recyclableTextViewHeader.setTextSize(14);
		recyclableTextViewHeader.setGravity(Gravity.CENTER);
		recyclableTextViewHeader.setBackgroundResource(R.drawable.row_header_border);
		recyclableTextViewHeader.setWidth((screenWidth * widthInPercentOfScreenWidth) / 100);
		recyclableTextViewHeader.setHeight(fixedHeightInPixels);
		return recyclableTextViewHeader;
	}
	
	/**
	 * Same sizing and font rules as the header cell, but with the row_border background for data
	 * cells. It is called once per cell, so each row of six columns creates six new TextViews.
	 */
	public TextView makeTableRowWithText(String text, int widthInPercentOfScreenWidth, int fixedHeightInPixels) {
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		recyclableTextView = new TextView(this);
		recyclableTextView.setText(text);
		recyclableTextView.setTypeface(tf_regular);
		recyclableTextView.setTextColor(Color.BLACK);
		recyclableTextView.setTextSize(14);
		recyclableTextView.setGravity(Gravity.CENTER);
		recyclableTextView.setBackgroundResource(R.drawable.row_border);
		recyclableTextView.setWidth((screenWidth * widthInPercentOfScreenWidth) / 100);
		recyclableTextView.setHeight(fixedHeightInPixels);
		return recyclableTextView;
	}
	
	
	@Override
	public void onClick(View v) {
		// The tab cases read the lists that getMyBux creates at the start of its doInBackground.
		// Before that task has run they are empty, so a tab shows only its header.
		switch (v.getId()) {
		// Every tab case follows the same steps. It clears the target table, adds a gray header
		// row, then adds one white row per map in its list. The three cashback cases share
		// scrollable_part and six columns. Clearing the whole table replaces whatever
		// onPostExecute or an earlier tab drew there.
		case R.id.tab1_btn_all:
			TableRow row_header_1 = new TableRow(MyBuxActivity.this);
			TableLayout scrollablePart_1 = (TableLayout) findViewById(R.id.scrollable_part);
			scrollablePart_1.removeAllViews();
			scrollablePart_1.invalidate();
			row_header_1.setLayoutParams(wrapWrapTableRowParams);
			row_header_1.setGravity(Gravity.CENTER);
			row_header_1.setBackgroundColor(Color.parseColor("#CCCCCC"));
			row_header_1.addView(recyclableTextViewHeader("Store Name", scrollableColumnWidths[1], fixedRowHeight));
			row_header_1.addView(recyclableTextViewHeader("Order Number", scrollableColumnWidths[2], fixedRowHeight));
			row_header_1.addView(recyclableTextViewHeader("Total Order", scrollableColumnWidths[3], fixedRowHeight));
			row_header_1.addView(recyclableTextViewHeader("Extra Cash", scrollableColumnWidths[4], fixedRowHeight));
			row_header_1.addView(recyclableTextViewHeader("Date",scrollableColumnWidths[5], fixedRowHeight));
			row_header_1.addView(recyclableTextViewHeader("Status", scrollableColumnWidths[6], fixedRowHeight));
			scrollablePart_1.addView(row_header_1);
			// The loop reads the field at click time, so it uses the list object that getMyBux
			// assigned most recently.
			for (int i = 0; i < arrFinalCashAllList.size(); i++) {
				TableRow row_1 = new TableRow(MyBuxActivity.this);
				row_1.setLayoutParams(wrapWrapTableRowParams); 
				row_1.setGravity(Gravity.CENTER);
				row_1.setBackgroundColor(Color.WHITE);
				row_1.addView(makeTableRowWithText(arrFinalCashAllList.get(i).get("cash_all_title"), scrollableColumnWidths[1], fixedRowHeight));
				row_1.addView(makeTableRowWithText(arrFinalCashAllList.get(i).get("cash_all_order_number"), scrollableColumnWidths[2], fixedRowHeight));
				row_1.addView(makeTableRowWithText(arrFinalCashAllList.get(i).get("cash_all_tolal_order_amount"), scrollableColumnWidths[3], fixedRowHeight));
				row_1.addView(makeTableRowWithText(arrFinalCashAllList.get(i).get("cash_all_extra_cash"), scrollableColumnWidths[4], fixedRowHeight));
				row_1.addView(makeTableRowWithText(arrFinalCashAllList.get(i).get("cash_all_purchase_date"), scrollableColumnWidths[5], fixedRowHeight));
				row_1.addView(makeTableRowWithText(arrFinalCashAllList.get(i).get("cash_all_status"), scrollableColumnWidths[6], fixedRowHeight));
				scrollablePart_1.addView(row_1);
			}
			break;
			
		// Same layout as the All case, filled from the confirmed cashback list instead.
		case R.id.tab1_btn_confirmed:
			TableRow row_header_2 = new TableRow(MyBuxActivity.this);
			TableLayout scrollablePart_2 = (TableLayout) findViewById(R.id.scrollable_part);
			scrollablePart_2.removeAllViews();
			scrollablePart_2.invalidate();
			row_header_2.setLayoutParams(wrapWrapTableRowParams);
			row_header_2.setGravity(Gravity.CENTER);
			row_header_2.setBackgroundColor(Color.parseColor("#CCCCCC"));
			row_header_2.addView(recyclableTextViewHeader("Store Name", scrollableColumnWidths[1], fixedRowHeight));
			row_header_2.addView(recyclableTextViewHeader("Order Number", scrollableColumnWidths[2], fixedRowHeight));
			row_header_2.addView(recyclableTextViewHeader("Total Order", scrollableColumnWidths[3], fixedRowHeight));
			row_header_2.addView(recyclableTextViewHeader("Extra Cash", scrollableColumnWidths[4], fixedRowHeight));
			row_header_2.addView(recyclableTextViewHeader("Date",scrollableColumnWidths[5], fixedRowHeight));
			row_header_2.addView(recyclableTextViewHeader("Status", scrollableColumnWidths[6], fixedRowHeight));
			scrollablePart_2.addView(row_header_2);
			for (int i = 0; i < arrFinalCashConfirmList.size(); i++) {
				TableRow row_2 = new TableRow(MyBuxActivity.this);
				row_2.setLayoutParams(wrapWrapTableRowParams); 
				row_2.setGravity(Gravity.CENTER);
				row_2.setBackgroundColor(Color.WHITE);
				row_2.addView(makeTableRowWithText(arrFinalCashConfirmList.get(i).get("cash_all_title"), scrollableColumnWidths[1], fixedRowHeight));
				row_2.addView(makeTableRowWithText(arrFinalCashConfirmList.get(i).get("cash_all_order_number"), scrollableColumnWidths[2], fixedRowHeight));
				row_2.addView(makeTableRowWithText(arrFinalCashConfirmList.get(i).get("cash_all_tolal_order_amount"), scrollableColumnWidths[3], fixedRowHeight));
				row_2.addView(makeTableRowWithText(arrFinalCashConfirmList.get(i).get("cash_all_extra_cash"), scrollableColumnWidths[4], fixedRowHeight));
				row_2.addView(makeTableRowWithText(arrFinalCashConfirmList.get(i).get("cash_all_purchase_date"), scrollableColumnWidths[5], fixedRowHeight));
				row_2.addView(makeTableRowWithText(arrFinalCashConfirmList.get(i).get("cash_all_status"), scrollableColumnWidths[6], fixedRowHeight));
				scrollablePart_2.addView(row_2);
			}
			break;
			
		// Same layout again, filled from the pending cashback list.
		case R.id.tab1_btn_pending:
			TableRow row_header_3 = new TableRow(MyBuxActivity.this);
			TableLayout scrollablePart_3 = (TableLayout) findViewById(R.id.scrollable_part);
			scrollablePart_3.removeAllViews();
			scrollablePart_3.invalidate();
			row_header_3.setLayoutParams(wrapWrapTableRowParams);
			row_header_3.setGravity(Gravity.CENTER);
			row_header_3.setBackgroundColor(Color.parseColor("#CCCCCC"));
			row_header_3.addView(recyclableTextViewHeader("Store Name", scrollableColumnWidths[1], fixedRowHeight));
			row_header_3.addView(recyclableTextViewHeader("Order Number", scrollableColumnWidths[2], fixedRowHeight));
			row_header_3.addView(recyclableTextViewHeader("Total Order", scrollableColumnWidths[3], fixedRowHeight));
			row_header_3.addView(recyclableTextViewHeader("Extra Cash", scrollableColumnWidths[4], fixedRowHeight));
			row_header_3.addView(recyclableTextViewHeader("Date",scrollableColumnWidths[5], fixedRowHeight));
			row_header_3.addView(recyclableTextViewHeader("Status", scrollableColumnWidths[6], fixedRowHeight));
			scrollablePart_3.addView(row_header_3);
			for (int i = 0; i < arrFinalCashPendingList.size(); i++) {
				TableRow row_3 = new TableRow(MyBuxActivity.this);
				row_3.setLayoutParams(wrapWrapTableRowParams); 
				row_3.setGravity(Gravity.CENTER);
				row_3.setBackgroundColor(Color.WHITE);
				row_3.addView(makeTableRowWithText(arrFinalCashPendingList.get(i).get("cash_all_title"), scrollableColumnWidths[1], fixedRowHeight));
				row_3.addView(makeTableRowWithText(arrFinalCashPendingList.get(i).get("cash_all_order_number"), scrollableColumnWidths[2], fixedRowHeight));
				row_3.addView(makeTableRowWithText(arrFinalCashPendingList.get(i).get("cash_all_tolal_order_amount"), scrollableColumnWidths[3], fixedRowHeight));
				row_3.addView(makeTableRowWithText(arrFinalCashPendingList.get(i).get("cash_all_extra_cash"), scrollableColumnWidths[4], fixedRowHeight));
				row_3.addView(makeTableRowWithText(arrFinalCashPendingList.get(i).get("cash_all_purchase_date"), scrollableColumnWidths[5], fixedRowHeight));
				row_3.addView(makeTableRowWithText(arrFinalCashPendingList.get(i).get("cash_all_status"), scrollableColumnWidths[6], fixedRowHeight));
				scrollablePart_3.addView(row_3);
			}
			break;
		// The referral tabs draw into scrollable_part_referal with five columns using widths 1 to
		// 5. The cashback table is left as it is, and the cell keys start with "referal_".
		case R.id.tab2_btn_all:
			TableRow row_header_4 = new TableRow(MyBuxActivity.this);
			TableLayout scrollablePart_4 = (TableLayout) findViewById(R.id.scrollable_part_referal);
			scrollablePart_4.removeAllViews();
			scrollablePart_4.invalidate();
			row_header_4.setLayoutParams(wrapWrapTableRowParams);
			row_header_4.setGravity(Gravity.CENTER);
			row_header_4.setBackgroundColor(Color.parseColor("#CCCCCC"));
			row_header_4.addView(recyclableTextViewHeader("Id", scrollableColumnWidths[1], fixedRowHeight));
			row_header_4.addView(recyclableTextViewHeader("Name", scrollableColumnWidths[2], fixedRowHeight));
			row_header_4.addView(recyclableTextViewHeader("Referal Cash", scrollableColumnWidths[3], fixedRowHeight));
			row_header_4.addView(recyclableTextViewHeader("Date",scrollableColumnWidths[4], fixedRowHeight));
			row_header_4.addView(recyclableTextViewHeader("Status", scrollableColumnWidths[5], fixedRowHeight));
			scrollablePart_4.addView(row_header_4);
			for (int i = 0; i < arrFinalReferalAllList.size(); i++) {
				TableRow row_4 = new TableRow(MyBuxActivity.this);
				row_4.setLayoutParams(wrapWrapTableRowParams); 
				row_4.setGravity(Gravity.CENTER);
				row_4.setBackgroundColor(Color.WHITE);
				row_4.addView(makeTableRowWithText(arrFinalReferalAllList.get(i).get("referal_id"), scrollableColumnWidths[1], fixedRowHeight));
				row_4.addView(makeTableRowWithText(arrFinalReferalAllList.get(i).get("referal_name"), scrollableColumnWidths[2], fixedRowHeight));
				row_4.addView(makeTableRowWithText(arrFinalReferalAllList.get(i).get("referal_cash"), scrollableColumnWidths[3], fixedRowHeight));
				row_4.addView(makeTableRowWithText(arrFinalReferalAllList.get(i).get("referal_date"), scrollableColumnWidths[4], fixedRowHeight));
				row_4.addView(makeTableRowWithText(arrFinalReferalAllList.get(i).get("referal_status"), scrollableColumnWidths[5], fixedRowHeight));

				scrollablePart_4.addView(row_4);
			}
			break;
			
		// Same layout as the referral All case, filled from the confirmed referral list.
		case R.id.tab2_btn_confirmed:
			TableRow row_header_5 = new TableRow(MyBuxActivity.this);
			TableLayout scrollablePart_5 = (TableLayout) findViewById(R.id.scrollable_part_referal);
			scrollablePart_5.removeAllViews();
			scrollablePart_5.invalidate();
			row_header_5.setLayoutParams(wrapWrapTableRowParams);
			row_header_5.setGravity(Gravity.CENTER);
			row_header_5.setBackgroundColor(Color.parseColor("#CCCCCC"));
			row_header_5.addView(recyclableTextViewHeader("Id", scrollableColumnWidths[1], fixedRowHeight));
			row_header_5.addView(recyclableTextViewHeader("Name", scrollableColumnWidths[2], fixedRowHeight));
			row_header_5.addView(recyclableTextViewHeader("Referal Cash", scrollableColumnWidths[3], fixedRowHeight));
			row_header_5.addView(recyclableTextViewHeader("Date",scrollableColumnWidths[4], fixedRowHeight));
			row_header_5.addView(recyclableTextViewHeader("Status", scrollableColumnWidths[5], fixedRowHeight));
			scrollablePart_5.addView(row_header_5);
			for (int i = 0; i < arrFinalReferalConfirmList.size(); i++) {
				TableRow row_5 = new TableRow(MyBuxActivity.this);
				row_5.setLayoutParams(wrapWrapTableRowParams); 
				row_5.setGravity(Gravity.CENTER);
				row_5.setBackgroundColor(Color.WHITE);
				
				row_5.addView(makeTableRowWithText(arrFinalReferalConfirmList.get(i).get("referal_id"), scrollableColumnWidths[1], fixedRowHeight));
				row_5.addView(makeTableRowWithText(arrFinalReferalConfirmList.get(i).get("referal_name"), scrollableColumnWidths[2], fixedRowHeight));
				row_5.addView(makeTableRowWithText(arrFinalReferalConfirmList.get(i).get("referal_cash"), scrollableColumnWidths[3], fixedRowHeight));
				row_5.addView(makeTableRowWithText(arrFinalReferalConfirmList.get(i).get("referal_date"), scrollableColumnWidths[4], fixedRowHeight));
				row_5.addView(makeTableRowWithText(arrFinalReferalConfirmList.get(i).get("referal_status"), scrollableColumnWidths[5], fixedRowHeight));
				
				scrollablePart_5.addView(row_5);
			}
			break;
			
		// Same layout again, filled from the pending referral list.
		case R.id.tab2_btn_pending:
			TableRow row_header_6 = new TableRow(MyBuxActivity.this);
			TableLayout scrollablePart_6 = (TableLayout) findViewById(R.id.scrollable_part_referal);
			scrollablePart_6.removeAllViews();
			scrollablePart_6.invalidate();
			row_header_6.setLayoutParams(wrapWrapTableRowParams);
			row_header_6.setGravity(Gravity.CENTER);
			row_header_6.setBackgroundColor(Color.parseColor("#CCCCCC"));
			row_header_6.addView(recyclableTextViewHeader("Id", scrollableColumnWidths[1], fixedRowHeight));
			row_header_6.addView(recyclableTextViewHeader("Name", scrollableColumnWidths[2], fixedRowHeight));
			row_header_6.addView(recyclableTextViewHeader("Referal Cash", scrollableColumnWidths[3], fixedRowHeight));
			row_header_6.addView(recyclableTextViewHeader("Date",scrollableColumnWidths[4], fixedRowHeight));
			row_header_6.addView(recyclableTextViewHeader("Status", scrollableColumnWidths[5], fixedRowHeight));
			scrollablePart_6.addView(row_header_6);
			for (int i = 0; i < arrFinalReferalPendingList.size(); i++) {
				TableRow row_6 = new TableRow(MyBuxActivity.this);
				row_6.setLayoutParams(wrapWrapTableRowParams); 
				row_6.setGravity(Gravity.CENTER);
				row_6.setBackgroundColor(Color.WHITE);
				
				row_6.addView(makeTableRowWithText(arrFinalReferalPendingList.get(i).get("referal_id"), scrollableColumnWidths[1], fixedRowHeight));
				row_6.addView(makeTableRowWithText(arrFinalReferalPendingList.get(i).get("referal_name"), scrollableColumnWidths[2], fixedRowHeight));
				row_6.addView(makeTableRowWithText(arrFinalReferalPendingList.get(i).get("referal_cash"), scrollableColumnWidths[3], fixedRowHeight));
				row_6.addView(makeTableRowWithText(arrFinalReferalPendingList.get(i).get("referal_date"), scrollableColumnWidths[4], fixedRowHeight));
				row_6.addView(makeTableRowWithText(arrFinalReferalPendingList.get(i).get("referal_status"), scrollableColumnWidths[5], fixedRowHeight));
				
				scrollablePart_6.addView(row_6);
			}
			break;
		// Not reached in practice: only the six tab buttons register this activity as their
		// listener, and each has a case above.
		default:
			break;
		}
	}
	
	/**
	 * Asks whether to turn on the network; it is shown only when onCreate finds no connection.
	 * "Yes" opens the wireless settings screen and leaves this screen in place. "No" calls
	 * killProcess with this app's own process id, then asks for the home screen and finishes this
	 * screen.
	 */
	public void showAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Verifying Network Connectivity");
		alert.setMessage("You need Internet Connection to proceed further.\nDo you wish to enable it now ? ");
		alert.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				});
		alert.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The pid comes from the running process itself, so the kill targets this
						// app and no other.
						int pid = android.os.Process.myPid();
						android.os.Process.killProcess(pid);

						Intent homeIntent = new Intent(Intent.ACTION_MAIN);
						homeIntent.addCategory(Intent.CATEGORY_HOME);
						homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(homeIntent);
						finish();
					}
				});
		AlertDialog dialog = alert.create();
		dialog.show();
	}


	/**
	 * Up starts MainActivity in a fresh task with the extra "page" set to 0, then finishes this
	 * screen. Every item returns true, so other menu items are also reported as handled, with no
	 * action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(MyBuxActivity.this,MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("page", 0);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * The superclass call finishes this screen. The code after it then starts MainActivity in a
	 * cleared task with "page" 0, the same route as the Up button.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent(MyBuxActivity.this,MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("page", 0);
		startActivity(intent);
		finish();
	}

	// The payment options dialog goes with the screen when an option opens its payment screen.
	@Override
	protected void onDestroy() {
		// dialog_payment is set only when PaymentAvailability finishes, so it is null if no
		// payment request was made.
		if (dialog_payment != null) {
			dialog_payment.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Shows the message as a Crouton with the library's ALERT style, attached to this activity.
	 */
	public void showToastAlert(String message) {
		Crouton.showText(MyBuxActivity.this, message, Style.ALERT);
	}
	
	/**
	 * Same as showToastAlert but with the CONFIRM style; it is used for the payment-submitted
	 * message in onCreate.
	 */
	public void showToastConfirm(String message) {
		Crouton.showText(MyBuxActivity.this, message, Style.CONFIRM);
	}

	/**
	 * Loads the account data each time it is executed. The list it returns mixes three row kinds,
	 * grouped by section within each response object: cashback-all maps, then referral-all maps,
	 * then payment maps. onPostExecute tells them apart by the key each kind carries. The
	 * confirmed and pending lists are filled as fields and only drawn through the tab buttons.
	 */
	public class getMyBux extends AsyncTask<ArrayList<HashMap<String, String>>, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the screen is blocked until onPostExecute dismisses it.
			dialog = new ProgressDialog(MyBuxActivity.this);
			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(ArrayList<HashMap<String, String>>... params) {

			JSONParser myJson = new JSONParser();
			
			// A missing user id gives an empty string, so the request ends with "&userid=". trim
			// removes spaces around a stored id.
			String str_user_id = myPreferences.getString("str_user_id", "");
			String strJson = myJson.getJSONFromUrl(url + "&userid=" + str_user_id.trim());
			// The combined result that onPostExecute receives. It is returned even after a parse
			// failure, holding whatever was added before the failure.
			ArrayList<HashMap<String, String>> getCashAll = new ArrayList<HashMap<String, String>>();

			arrFinalCashAllList = new ArrayList<HashMap<String, String>>();
			arrFinalCashConfirmList = new ArrayList<HashMap<String, String>>();
			arrFinalCashPendingList = new ArrayList<HashMap<String, String>>();
			arrFinalReferalAllList = new ArrayList<HashMap<String, String>>();
			arrFinalReferalConfirmList = new ArrayList<HashMap<String, String>>();
			arrFinalReferalPendingList = new ArrayList<HashMap<String, String>>();

			try {
				// The response must be a JSON array of objects. If it is not, or an element is not
				// an object, the outer catch leaves getCashAll as it was, which is empty if the
				// first step fails, and it is returned below.
				JSONArray jArray = new JSONArray(strJson);

				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObj = jArray.getJSONObject(i);
					
					// optString returns "" for a missing key, so these fields are never null once
					// an object has been read. An empty value still reaches Double.valueOf in
					// onPostExecute.
					strCashAvailable = jObj.optString("cash_available");
					strCashPending = jObj.optString("cash_pending");
					strApprovedCash = jObj.optString("approved_cash");
					strFlipkartCash = jObj.optString("flipkart_cash");
					strCashRemaining = jObj.optString("cash_remaining");
					
					// stops parsing if "payment" is not a valid array
					String payment = jObj.optString("payment");
					// A missing key yields "", which also fails to parse. The throw lands in the
					// outer catch, after the balance fields above were already set but before any
					// rows come from this object.
					new JSONArray(payment);
					// Each section below parses its key as an array. A missing or non-array key
					// throws, and the inner catch returns at once, skipping later sections and
					// later response objects while keeping the rows already added. For example, if
					// "referral_all" is missing, the three cashback lists are filled, getCashAll
					// holds only cashback maps, and the referral and payment tables show only
					// headers.
					try {
						// cashback All
						String cashbackall = jObj.optString("cashback_all");
						JSONArray jArrayCashbackAll = new JSONArray(cashbackall);
						for (int k = 0; k < jArrayCashbackAll.length(); k++) {
							HashMap<String, String> hMapCashBackAll = new HashMap<String, String>();
							// getJSONObject throws if an element is not an object. That ends the
							// whole parse through the inner catch, with the rows before it kept.
							JSONObject jObjectCashbackAll = jArrayCashbackAll.getJSONObject(k);

							// Missing fields become "" through optString, so such a cell shows
							// empty text and parsing goes on.
							String cash_all_title = jObjectCashbackAll.optString("title");
							String cash_all_order_number = jObjectCashbackAll.optString("order_number");
							String cash_all_tolal_order_amount = jObjectCashbackAll.optString("tolal_order_amount");
							String cash_all_extra_cash = jObjectCashbackAll.optString("extra_cash");
							String cash_all_purchase_date = jObjectCashbackAll.optString("purchase_date");
							String cash_all_status = jObjectCashbackAll.optString("status");

							hMapCashBackAll.put("cash_all_title", cash_all_title);
							hMapCashBackAll.put("cash_all_order_number",cash_all_order_number);
							hMapCashBackAll.put("cash_all_tolal_order_amount",cash_all_tolal_order_amount);
							hMapCashBackAll.put("cash_all_extra_cash", cash_all_extra_cash);
							hMapCashBackAll.put("cash_all_purchase_date", cash_all_purchase_date);
							hMapCashBackAll.put("cash_all_status", cash_all_status);
							// The same map object goes into both the combined result and the
							// all-cashback list. Its "cash_all_title" key is what sends it to the
							// cashback table in onPostExecute.
							getCashAll.add(hMapCashBackAll);
							arrFinalCashAllList.add(hMapCashBackAll);

						}
						// cashback confirmed
						
						String cashbackconfirm = jObj.optString("cashback_confirm");
						JSONArray jArrayCashbackConfirm = new JSONArray(cashbackconfirm);
						
						for (int l = 0; l < jArrayCashbackConfirm.length(); l++) {
							HashMap<String, String> hMapCashBackConfirm = new HashMap<String, String>();
							JSONObject jObjectCashbackConfirm = jArrayCashbackConfirm.getJSONObject(l);
							
							String cash_all_title = jObjectCashbackConfirm.optString("title");
							String cash_all_order_number = jObjectCashbackConfirm.optString("order_number");
							String cash_all_tolal_order_amount = jObjectCashbackConfirm.optString("tolal_order_amount");
							String cash_all_extra_cash = jObjectCashbackConfirm.optString("extra_cash");
							String cash_all_purchase_date = jObjectCashbackConfirm.optString("purchase_date");
							String cash_all_status = jObjectCashbackConfirm.optString("status");

							hMapCashBackConfirm.put("cash_all_title", cash_all_title);
							hMapCashBackConfirm.put("cash_all_order_number",cash_all_order_number);
							hMapCashBackConfirm.put("cash_all_tolal_order_amount",cash_all_tolal_order_amount);
							hMapCashBackConfirm.put("cash_all_extra_cash", cash_all_extra_cash);
							hMapCashBackConfirm.put("cash_all_purchase_date", cash_all_purchase_date);
							hMapCashBackConfirm.put("cash_all_status", cash_all_status);
							// Confirmed maps go only to their own list, not to getCashAll. They
							// never appear in the first draw, only after the confirmed tab is
							// pressed.
							arrFinalCashConfirmList.add(hMapCashBackConfirm);

						}
						// cash back pending
						
						String cashbackpending = jObj.optString("cashback_pending");
						JSONArray jArrayCashbackPending = new JSONArray(cashbackpending);
						for (int m = 0; m < jArrayCashbackPending.length(); m++) {
							HashMap<String, String> hMapCashBackPending = new HashMap<String, String>();
							JSONObject jObjectCashbackPending = jArrayCashbackPending.getJSONObject(m);

							String cash_all_title = jObjectCashbackPending.optString("title");
							String cash_all_order_number = jObjectCashbackPending.optString("order_number");
							String cash_all_tolal_order_amount = jObjectCashbackPending.optString("tolal_order_amount");
							String cash_all_extra_cash = jObjectCashbackPending.optString("extra_cash");
							String cash_all_purchase_date = jObjectCashbackPending.optString("purchase_date");
							String cash_all_status = jObjectCashbackPending.optString("status");

							hMapCashBackPending.put("cash_all_title", cash_all_title);
							hMapCashBackPending.put("cash_all_order_number",cash_all_order_number);
							hMapCashBackPending.put("cash_all_tolal_order_amount",cash_all_tolal_order_amount);
							hMapCashBackPending.put("cash_all_extra_cash", cash_all_extra_cash);
							hMapCashBackPending.put("cash_all_purchase_date", cash_all_purchase_date);
							hMapCashBackPending.put("cash_all_status", cash_all_status);
							// Pending maps likewise stay out of the combined result and are shown
							// only by the pending tab.
							arrFinalCashPendingList.add(hMapCashBackPending);

						}
						// referal all
						
						String referalall = jObj.optString("referral_all");
						JSONArray jArrayReferalAll = new JSONArray(referalall);
						for (int n = 0; n < jArrayReferalAll.length(); n++) {
							HashMap<String, String> hMapjReferalAll = new HashMap<String, String>();
							JSONObject jObjectReferalAll = jArrayReferalAll.getJSONObject(n);

							// Referral rows take the cash cell from "approved_cash" and the date
							// cell from "payment_date" of each referral object.
							String referal_id = jObjectReferalAll.optString("customers_id");
							String referal_name = jObjectReferalAll.optString("customers_firstname");
							String referal_cash = jObjectReferalAll.optString("approved_cash");
							String referal_date = jObjectReferalAll.optString("payment_date");
							String referal_status = jObjectReferalAll.optString("status");

							hMapjReferalAll.put("referal_id", referal_id);
							hMapjReferalAll.put("referal_name", referal_name);
							hMapjReferalAll.put("referal_cash", referal_cash);
							hMapjReferalAll.put("referal_date", referal_date);
							hMapjReferalAll.put("referal_status", referal_status);
							// Also added to getCashAll. Its "referal_id" key sends it to the
							// referral table in onPostExecute.
							getCashAll.add(hMapjReferalAll);
							arrFinalReferalAllList.add(hMapjReferalAll);
						}
						
						// referal confirmed
						String referalconfirm = jObj.optString("referral_confirm");
						JSONArray jArrayReferalConfirm = new JSONArray(referalconfirm);
						for (int p = 0; p < jArrayReferalConfirm.length(); p++) {
							HashMap<String, String> hMapjReferalConfirm = new HashMap<String, String>();
							JSONObject jObjectReferalConfirm = jArrayReferalConfirm.getJSONObject(p);

							String referal_id = jObjectReferalConfirm.optString("customers_id");
							String referal_name = jObjectReferalConfirm.optString("customers_firstname");
							String referal_cash = jObjectReferalConfirm.optString("approved_cash");
							String referal_date = jObjectReferalConfirm.optString("payment_date");
							String referal_status = jObjectReferalConfirm.optString("status");

							hMapjReferalConfirm.put("referal_id", referal_id);
							hMapjReferalConfirm.put("referal_name", referal_name);
							hMapjReferalConfirm.put("referal_cash", referal_cash);
							hMapjReferalConfirm.put("referal_date", referal_date);
							hMapjReferalConfirm.put("referal_status", referal_status);
							// Referral confirmed and pending maps reach the screen only through
							// the tab buttons.
							arrFinalReferalConfirmList.add(hMapjReferalConfirm);

						}

						// referal pending
						String referalpending = jObj.optString("referral_pending");
						JSONArray jArrayReferalPending = new JSONArray(referalpending);
						for (int q = 0; q < jArrayReferalPending.length(); q++) {
							HashMap<String, String> hMapjReferalPending = new HashMap<String, String>();
							JSONObject jObjectReferalPending = jArrayReferalPending.getJSONObject(q);

							String referal_id = jObjectReferalPending.optString("customers_id");
							String referal_name = jObjectReferalPending.optString("customers_firstname");
							String referal_cash = jObjectReferalPending.optString("approved_cash");
							String referal_date = jObjectReferalPending.optString("payment_date");
							String referal_status = jObjectReferalPending.optString("status");

							hMapjReferalPending.put("referal_id", referal_id);
							hMapjReferalPending.put("referal_name", referal_name);
							hMapjReferalPending.put("referal_cash", referal_cash);
							hMapjReferalPending.put("referal_date", referal_date);
							hMapjReferalPending.put("referal_status", referal_status);
							arrFinalReferalPendingList.add(hMapjReferalPending);

						}

						// payment all
						
						String paymentall = jObj.optString("payment");
						// This parses "payment" a second time. It already parsed once above, so a
						// throw here can only come from its elements, for example one that is not
						// an object.
						JSONArray jArrayPayment = new JSONArray(paymentall);
						for (int r = 0; r < jArrayPayment.length(); r++) {
							HashMap<String, String> hMapjPayment = new HashMap<String, String>();
							JSONObject jObjectPayment = jArrayPayment.getJSONObject(r);

							String payment_id = jObjectPayment.optString("customers_id");
							String payment_trans_id = jObjectPayment.optString("transaction_id");
							String payment_type = jObjectPayment.optString("payment_type");
							String payment_cash = jObjectPayment.optString("approved_cash");
							String payment_date = jObjectPayment.optString("payment_date");
							String payment_status = jObjectPayment.optString("status");

							hMapjPayment.put("payment_id", payment_id);
							hMapjPayment.put("payment_trans_id",payment_trans_id);
							hMapjPayment.put("payment_type", payment_type);
							hMapjPayment.put("payment_cash", payment_cash);
							hMapjPayment.put("payment_date", payment_date);
							hMapjPayment.put("payment_status", payment_status);
							// Payment maps are kept only in the combined result, and no tab
							// redraws the payment table. It keeps what onPostExecute drew until
							// the next fetch.
							getCashAll.add(hMapjPayment);

						}
					} catch (JSONException je) {
						// Returns early with the rows collected so far. Later response objects are
						// not read, although the balance fields already hold the current object's
						// values.
						return getCashAll;
					}
				}
			} catch (JSONException e) {
			}
			// Reached after a full parse or after the outer catch. Either way, the caller gets the
			// rows added up to that point.
			return getCashAll;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> arr) {
			// Dismissed first, so a failure in the drawing below cannot leave the blocking dialog
			// on screen.
			dialog.dismiss();
			try {
				
				// A non-empty result means at least one object was read, so the balance strings
				// are non-null here. An empty result leaves the labels, preferences and tables
				// unchanged. That happens, for example, when the response has balances but all six
				// lists are empty, so fresh balances are not shown.
				if (arr.size() > 0) {
					// Keeps the combined list in a field; the drawing below uses the parameter
					// directly.
					arrFinalList = arr;
					// Shows the raw strings from the response after "Rs ", with no number
					// formatting.
					tv_cash_available.setText("Rs " + strCashAvailable);
					tv_cash_pending.setText("Rs " + strCashPending);
					
					editor.putString("tv_cash_available", strCashAvailable);
					editor.putString("tv_cash_pending", strCashPending);
					editor.putString("strApprovedCash", strApprovedCash);
					editor.putString("strFlipkartCash", strFlipkartCash);
					editor.putString("strCashRemaining", strCashRemaining);
					
					// Both strings must parse as numbers: "120.50" and "30.00" give 150.5, saved
					// as "150.5". An empty or non-numeric string throws NumberFormatException. The
					// catch below swallows it, so the labels already show the new text, but
					// nothing is committed and the tables are not redrawn.
					double total_cash = Double.valueOf(strCashAvailable) + Double.valueOf(strCashPending);
					editor.putString("tv_total_cash", String.valueOf(total_cash));
					// Saves the staged values in one step. The payment button later checks the
					// stored "tv_cash_available" to decide whether funds exist.
					editor.commit();
					
					TableRow row_header = new TableRow(MyBuxActivity.this);
					TableRow row_referal_header = new TableRow(MyBuxActivity.this);
					TableRow row_payment_header = new TableRow(MyBuxActivity.this);
					TableLayout scrollablePart = (TableLayout) findViewById(R.id.scrollable_part);
					TableLayout scrollablePart_referal = (TableLayout) findViewById(R.id.scrollable_part_referal);
					TableLayout scrollablePart_payment = (TableLayout) findViewById(R.id.scrollable_part_payment);
					
					// All three tables are emptied before drawing, so a repeated fetch replaces
					// rows instead of adding to them.
					scrollablePart.removeAllViews();
					scrollablePart_referal.removeAllViews();
					scrollablePart_payment.removeAllViews();
					
					// The cashback table gets a border background. Its header row, unlike the
					// referral and payment headers, gets no gray color of its own.
					scrollablePart.setBackgroundResource(R.drawable.row_header_border);
					row_header.setLayoutParams(wrapWrapTableRowParams); 
					row_header.addView(recyclableTextViewHeader("Store Name", scrollableColumnWidths[1], fixedRowHeight));
					row_header.addView(recyclableTextViewHeader("Order Number", scrollableColumnWidths[2], fixedRowHeight));
					row_header.addView(recyclableTextViewHeader("Total Order", scrollableColumnWidths[3], fixedRowHeight));
					row_header.addView(recyclableTextViewHeader("Extra Cash", scrollableColumnWidths[4], fixedRowHeight));
					row_header.addView(recyclableTextViewHeader("Date",scrollableColumnWidths[5], fixedRowHeight));
					row_header.addView(recyclableTextViewHeader("Status", scrollableColumnWidths[6], fixedRowHeight));
					scrollablePart.addView(row_header);
					
					
					row_referal_header.setLayoutParams(wrapWrapTableRowParams);
					row_referal_header.setGravity(Gravity.CENTER_VERTICAL);
					row_referal_header.setBackgroundColor(Color.parseColor("#CCCCCC"));
					row_referal_header.addView(recyclableTextViewHeader("Id", scrollableColumnWidths[1], fixedRowHeight));
					row_referal_header.addView(recyclableTextViewHeader("Name", scrollableColumnWidths[2], fixedRowHeight));
					row_referal_header.addView(recyclableTextViewHeader("Referal Cash", scrollableColumnWidths[3], fixedRowHeight));
					row_referal_header.addView(recyclableTextViewHeader("Date",scrollableColumnWidths[4], fixedRowHeight));
					row_referal_header.addView(recyclableTextViewHeader("Status", scrollableColumnWidths[5], fixedRowHeight));
					scrollablePart_referal.addView(row_referal_header);
					
					
					// The payment header has six columns using widths 1 to 6, matching the six
					// payment cells added per row below.
					row_payment_header.setLayoutParams(wrapWrapTableRowParams);
					row_payment_header.setGravity(Gravity.CENTER_VERTICAL);
					row_payment_header.setBackgroundColor(Color.parseColor("#CCCCCC"));
					row_payment_header.addView(recyclableTextViewHeader("Id", scrollableColumnWidths[1], fixedRowHeight));
					row_payment_header.addView(recyclableTextViewHeader("Transaction ID", scrollableColumnWidths[2], fixedRowHeight));
					row_payment_header.addView(recyclableTextViewHeader("Payment Type", scrollableColumnWidths[3], fixedRowHeight));
					row_payment_header.addView(recyclableTextViewHeader("Amount", scrollableColumnWidths[4], fixedRowHeight));
					row_payment_header.addView(recyclableTextViewHeader("Date",scrollableColumnWidths[5], fixedRowHeight));
					row_payment_header.addView(recyclableTextViewHeader("Status", scrollableColumnWidths[6], fixedRowHeight));
					scrollablePart_payment.addView(row_payment_header);
											
					// Each map carries exactly one of "cash_all_title", "referal_id" and
					// "payment_id", because doInBackground builds each kind with its own key set.
					// So every entry adds one row to exactly one table, in the order the response
					// listed them. For example, two cashback maps, one referral map and one
					// payment map give two, one and one rows.
					for (int i = 0; i < arr.size(); i++) {
						scrollablePart.invalidate();
						scrollablePart_referal.invalidate();
						scrollablePart_payment.invalidate();
						if (arr.get(i).get("cash_all_title") != null) {
							TableRow row = new TableRow(MyBuxActivity.this);
							row.setLayoutParams(wrapWrapTableRowParams); 
							row.setGravity(Gravity.CENTER);
							row.setBackgroundColor(Color.WHITE);
							row.addView(makeTableRowWithText(arr.get(i).get("cash_all_title"), scrollableColumnWidths[1], fixedRowHeight));
							row.addView(makeTableRowWithText(arr.get(i).get("cash_all_order_number"), scrollableColumnWidths[2], fixedRowHeight));
							row.addView(makeTableRowWithText(arr.get(i).get("cash_all_tolal_order_amount"), scrollableColumnWidths[3], fixedRowHeight));
							row.addView(makeTableRowWithText(arr.get(i).get("cash_all_extra_cash"), scrollableColumnWidths[4], fixedRowHeight));
							row.addView(makeTableRowWithText(arr.get(i).get("cash_all_purchase_date"), scrollableColumnWidths[5], fixedRowHeight));
							row.addView(makeTableRowWithText(arr.get(i).get("cash_all_status"), scrollableColumnWidths[6], fixedRowHeight));
							scrollablePart.addView(row);
						}
						
						
						if (arr.get(i).get("referal_id") != null) {
							TableRow row_referal = new TableRow(MyBuxActivity.this);
							row_referal.setLayoutParams(wrapWrapTableRowParams); 
							row_referal.setGravity(Gravity.CENTER);
							row_referal.setBackgroundColor(Color.WHITE);
							
							row_referal.addView(makeTableRowWithText(arr.get(i).get("referal_id"), scrollableColumnWidths[1], fixedRowHeight));
							row_referal.addView(makeTableRowWithText(arr.get(i).get("referal_name"), scrollableColumnWidths[2], fixedRowHeight));
							row_referal.addView(makeTableRowWithText(arr.get(i).get("referal_cash"), scrollableColumnWidths[3], fixedRowHeight));
							row_referal.addView(makeTableRowWithText(arr.get(i).get("referal_date"), scrollableColumnWidths[4], fixedRowHeight));
							row_referal.addView(makeTableRowWithText(arr.get(i).get("referal_status"), scrollableColumnWidths[5], fixedRowHeight));
							
							scrollablePart_referal.addView(row_referal);
						}
						
						if (arr.get(i).get("payment_id") != null) {
							TableRow row_payment = new TableRow(MyBuxActivity.this);
							row_payment.setLayoutParams(wrapWrapTableRowParams); 
							row_payment.setGravity(Gravity.CENTER);
							row_payment.setBackgroundColor(Color.WHITE);
							
							row_payment.addView(makeTableRowWithText(arr.get(i).get("payment_id"), scrollableColumnWidths[1], fixedRowHeight));
							row_payment.addView(makeTableRowWithText(arr.get(i).get("payment_trans_id"), scrollableColumnWidths[2], fixedRowHeight));
							row_payment.addView(makeTableRowWithText(arr.get(i).get("payment_type"), scrollableColumnWidths[3], fixedRowHeight));
							row_payment.addView(makeTableRowWithText(arr.get(i).get("payment_cash"), scrollableColumnWidths[4], fixedRowHeight));
							row_payment.addView(makeTableRowWithText(arr.get(i).get("payment_date"), scrollableColumnWidths[5], fixedRowHeight));
							row_payment.addView(makeTableRowWithText(arr.get(i).get("payment_status"), scrollableColumnWidths[6], fixedRowHeight));
							
							scrollablePart_payment.addView(row_payment);
						}
						
					}
				}
			} catch (NullPointerException | NumberFormatException ne) {

			}
		}

	}

	/**
	 * Fetches the payment options and shows them as radio buttons in a dialog. The chosen option's
	 * id decides which payment screen opens, and that screen replaces this one.
	 */
	protected class PaymentAvailability extends AsyncTask<ArrayList<HashMap<String, String>>, Void, ArrayList<HashMap<String, String>>> {
		/**
		 * This task's own progress dialog, separate from the dialog field used by getMyBux.
		 */
		ProgressDialog dialogPayDialog;
		/**
		 * Filled in the background. On a JSONException, the options added before the failing
		 * element are kept and returned.
		 */
		private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		@Override
		protected void onPreExecute() {
			dialogPayDialog = new ProgressDialog(MyBuxActivity.this);
			dialogPayDialog.setMessage("Loading...");
			dialogPayDialog.setCancelable(false);
			dialogPayDialog.show();
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(ArrayList<HashMap<String, String>>... params) {
			try {
				JSONParser myJson = new JSONParser();
				String strJson = myJson.getJSONFromUrl(payment_availability_url);
				
				// The response must be a JSON array of objects, each read for "configuration_id"
				// and "configuration_key". Missing keys become "".
				JSONArray jArray = new JSONArray(strJson);
				
				for (int i = 0; i < jArray.length(); i++) {
					HashMap<String, String> hMap = new HashMap<String, String>();
					JSONObject jObj = jArray.getJSONObject(i);
					String configuration_id = jObj.optString("configuration_id");
					String configuration_key = jObj.optString("configuration_key");
					hMap.put("configuration_id", configuration_id);
					hMap.put("configuration_key", configuration_key);
					data.add(hMap);
				}
				
			} catch (JSONException je) {

			}
			return data;
		}

		@Override
		protected void onPostExecute(final ArrayList<HashMap<String, String>> retval) {
			dialogPayDialog.dismiss();
			// Kept in a field so onDestroy can dismiss it when an option opens another screen and
			// finishes this one.
			dialog_payment = new Dialog(MyBuxActivity.this);
			dialog_payment.setContentView(R.layout.dialog_payment);
			dialog_payment.setTitle("PAYMENT REQUEST");
			dialog_payment.show();
			
			// One button per option. With an empty list, the dialog still shows but offers nothing
			// to choose.
			RadioButton[] rb = new RadioButton[retval.size()];
			LinearLayout ll = (LinearLayout) dialog_payment.findViewById(R.id.ll_radio);
			RadioGroup rg = new RadioGroup(MyBuxActivity.this);
			
			for (int i=0;i<retval.size();i++)
			{
				// Buttons are added to the group in list order, and the group holds nothing else.
				// A button's child index therefore equals its position in retval, which the
				// listener uses to find the option.
				rb[i]  = new RadioButton(MyBuxActivity.this);
				rg.addView(rb[i]);
				// The option's key text is the visible label; its id goes into the tag.
				rb[i].setText(retval.get(i).get("configuration_key"));
				rb[i].setTag(retval.get(i).get("configuration_id"));
			}
			// The group is added to the dialog's ll_radio layout after the dialog is shown, so the
			// options appear in the open dialog.
			ll.addView(rg);
			ll.setPadding(20, 20, 20, 20);
			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
			{
	             @Override
	             public void onCheckedChanged(RadioGroup rg, int checkedId)
	             {
	                 int radioButtonID = rg.getCheckedRadioButtonId();
	                 View radioButton = rg.findViewById(radioButtonID);
	                 // The checked button's index in the group is its index in retval, as set up
	                 // when the buttons were added.
	                 int index = rg.indexOfChild(radioButton);
	                 
	                 // An option with no id has "" here. That matches none of the branches below
	                 // and shows the toast.
	                 String str_PaymentID = retval.get(index).get("configuration_id");
		              // Each of six fixed id strings, after trimming, opens one payment screen and
		              // finishes this one; onDestroy then dismisses the dialog. Any other id shows
		              // a toast and keeps the dialog open so another option can be tried. Choosing
		              // the same button again fires no event, because the check does not change.
		              if (str_PaymentID.trim().equals("3407")) {
		      			startActivity(new Intent(MyBuxActivity.this,BankTransferActivity.class));
		      			finish();
		      		} else if (str_PaymentID.trim().equals("3408")) {
		      			startActivity(new Intent(MyBuxActivity.this,MobileRechargeActivity.class));
		      			finish();
		      		} else if (str_PaymentID.trim().equals("3409")) {
		      			startActivity(new Intent(MyBuxActivity.this,DatacardRechargeActivity.class));
		      			finish();
		      		} else if (str_PaymentID.trim().equals("3410")) {
		      			startActivity(new Intent(MyBuxActivity.this,DTHRechargeActivity.class));
		      			finish();
		      		} else if (str_PaymentID.trim().equals("3411")) {
		      			startActivity(new Intent(MyBuxActivity.this,SmartCardActivity.class));
		      			finish();
		      		} else if (str_PaymentID.trim().equals("3412")) {
		      			startActivity(new Intent(MyBuxActivity.this,DonateCharityActivity.class));
		      			finish();
		      		} else {
		      			Toast.makeText(getApplicationContext(),"Please choose other payment options", Toast.LENGTH_LONG).show();

		      		}
	              }
	          });

		
		}
	}

}
