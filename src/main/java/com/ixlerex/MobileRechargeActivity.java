/*
 * Collects a mobile recharge payment request, prefills the cash fields from the user_pref
 * preferences and posts the form to the payment endpoint. The button listener checks that each
 * text field is non-empty and that an operator is chosen, then checks connectivity before starting
 * PaymentRequest; each failed check shows a Crouton alert instead. PaymentRequest posts the fields
 * as a URL-encoded form off the UI thread and reads the JSON status. On updated it opens
 * MyBuxActivity with a success flag; any other outcome stays on this screen with an alert. Back
 * and up navigation both restart MainActivity on page 6 in a cleared task.
 */
package com.ixlerex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MobileRechargeActivity extends ActionBarActivity {

	/**
	 * Shared with PaymentRequest: it is created in onPreExecute and dismissed in onPostExecute.
	 */
	private ProgressDialog dialog;
	/**
	 * Holds the raw response body from the last PaymentRequest and is written on the background
	 * thread.
	 */
	private String data;
	private EditText edt_mobile_name;
	private EditText edt_total_approved_cash;
	private EditText edt_flipkart_voucher;
	private EditText edt_recharge_amount;
	private Spinner spn_operator;
	private Button btn_request_payment;
	private ConnectivityManager cm;
	private ActionBar mActionBar;
	private String USER = "user_pref";
	private SharedPreferences myPreferences;
	/**
	 * Target of the form POST made in PaymentRequest.doInBackground.
	 */
	private String url ="https://www.app-host.example/payment_request_app.php";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_recharge);

		// Clears alerts still queued from an earlier screen, so stale messages do not appear over
		// this form.
		Crouton.cancelAllCroutons();
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		mActionBar = getSupportActionBar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar()
				.setBackgroundDrawable(
						new ColorDrawable(Color.parseColor(getString(R.color.actionbar_bg_color))));
		// A private preferences file that also supplies the user id read when the request is sent.
		myPreferences = getSharedPreferences(USER, MODE_PRIVATE);

		edt_mobile_name = (EditText) findViewById(R.id.edt_mobile_name);
		edt_total_approved_cash = (EditText) findViewById(R.id.edt_total_approved_cash);
		edt_flipkart_voucher = (EditText) findViewById(R.id.edt_flipkart_voucher);
		edt_recharge_amount = (EditText) findViewById(R.id.edt_recharge_amount);
		spn_operator = (Spinner) findViewById(R.id.spn_operator);
		btn_request_payment = (Button) findViewById(R.id.btn_request_payment);

		ArrayList<String> list = new ArrayList<String>();
		// Position 0 is a prompt, not an operator, and the click handler rejects a request while
		// it is selected.
		list.add("Select operator");
		list.add("Aircel");
		list.add("Airtel");
		list.add("BSNL");
		list.add("MTNL");
		list.add("MTS");
		list.add("Reliance CDMA");
		list.add("Reliance GSM");
		list.add("T24");
		list.add("Tata DOCOMO");
		list.add("Tata Indicom");
		list.add("Uninor");
		list.add("Videocon");
		list.add("Virgin CDMA");
		list.add("Virgin GSM");
		list.add("Vodafone");
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn_operator.setAdapter(dataAdapter);

		// Each value defaults to 0.00 when its key was never stored, so the cash fields are filled
		// on first display.
		String strApprovedCash = myPreferences.getString("strApprovedCash",
				"0.00");
		String strFlipkartCash = myPreferences.getString("strFlipkartCash",
				"0.00");
		String strCashRemaining = myPreferences.getString("strCashRemaining",
				"0.00");

		edt_total_approved_cash.setText(strApprovedCash);
		edt_flipkart_voucher.setText(strFlipkartCash);
		// The recharge amount starts as the remaining cash, which is sent as approved_cash unless
		// the user edits it.
		edt_recharge_amount.setText(strCashRemaining);

		/**
		 * This function is used to verify user inputs and make payment request
		 * 
		 */
		btn_request_payment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Fields are checked in screen order, so only the first empty one is reported.
				// Whitespace-only input passes these checks and is trimmed to an empty value only
				// in doInBackground.
				if (!(edt_mobile_name.getText().toString().length() == 0)
						&& !edt_mobile_name.getText().toString().equals("")) {
					if (!(edt_total_approved_cash.getText().toString()
							.length() == 0)
							&& !edt_total_approved_cash.getText().toString()
									.equals("")) {
						if (!(edt_flipkart_voucher.getText().toString()
								.length() == 0)
								&& !edt_flipkart_voucher.getText().toString()
										.equals("")) {
							if (!(edt_recharge_amount.getText().toString()
									.length() == 0)
									&& !edt_recharge_amount.getText()
											.toString().equals("")) {
								// An empty string is sent when no user id was stored.
								String strCustId = myPreferences.getString(
										"str_user_id", "");
								String strMobileName = edt_mobile_name
										.getText().toString();
								String strOperator = spn_operator
										.getSelectedItem().toString();
								String strApprovedCash = edt_total_approved_cash
										.getText().toString();
								String strRechargeAmount = edt_recharge_amount
										.getText().toString();
								String strFlipkartVoucher = edt_flipkart_voucher
										.getText().toString();

								// The operator is checked only after all text fields pass, and
								// connectivity only after that, so the alerts appear in the order
								// of these nested checks.
								if (spn_operator.getSelectedItemPosition() == 0)
									showToastAlert("Oops! Please select operator.");
								else if (cm.getActiveNetworkInfo() != null
										&& cm.getActiveNetworkInfo()
												.isAvailable()
										&& cm.getActiveNetworkInfo()
												.isConnected()) {

									// The constructor takes approved cash before recharge amount,
									// and doInBackground sends them as approved_cash_mobile and
									// approved_cash respectively.
									new PaymentRequest(strCustId,
											"Mobile Recharge", strMobileName,
											strOperator, strApprovedCash,
											strRechargeAmount,
											strFlipkartVoucher).execute();
								} else
									showAlert();
							} else
								showToastAlert("Oops! Please enter Recharge Amount");
						} else
							showToastAlert("Oops! Please enter Flipkart voucher");
					} else
						showToastAlert("Oops! Please enter Total approved cash.");
				} else
					showToastAlert("Oops! Please enter mobile name.");
			}
		});
	}

	/**
	 * This function is used to display error messages
	 * 
	 * @param msg
	 * 
	 */
	public void showToastAlert(String msg) {
		Crouton.showText(this, msg, Style.ALERT);
	}

	/**
	 * This function is used to display internet connectivity alert dialog
	 * 
	 */
	public void showAlert() {
		// Offers the wireless settings screen; choosing No kills this app's process.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Verifying Network Connectivity");
		alert.setMessage("You need Internet Connection to proceed further.\nDo you wish to enable it now ? ");
		alert.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						Intent networkIntent = new Intent(
								Settings.ACTION_WIRELESS_SETTINGS);
						startActivity(networkIntent);
					}
				});

		alert.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						android.os.Process.killProcess(android.os.Process
								.myPid());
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
	 * This function is used to override actionbar home button press
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Clearing the task leaves MainActivity as the only activity, and 6 is passed to it as
			// the page extra.
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("page", 6);
			startActivity(intent);
			finish();
			break;
		}
		return true;
	}

	/**
	 * This function is used to override onBackPressed method and start
	 * MainActivity
	 * 
	 */
	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes this activity first; the new task then replaces it with
		// MainActivity on page 6.
		super.onBackPressed();
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("page", 6);
		startActivity(intent);
		finish();
	}

	/**
	 * Sends the payment request to the server
	 * 
	 */
	protected class PaymentRequest extends AsyncTask<String, Void, String> {

		/**
		 * Copies of the form values taken when the button was pressed, so later edits do not
		 * change a running request.
		 */
		String str_CustId;
		String str_RechargeType;
		String str_MobileName;
		String str_Operator;
		String str_ApprovedCash;
		String str_RechargeAmount;
		String str_FlipkartVoucher;

		/**
		 * Constructor
		 * 
		 * @param strCustId
		 * @param strRechargeType
		 * @param strMobileName
		 * @param strOperator
		 * @param strApprovedCash
		 * @param strRechargeAmount
		 * @param strFlipkartVoucher
		 */
		public PaymentRequest(String strCustId, String strRechargeType,
				String strMobileName, String strOperator,
				String strApprovedCash, String strRechargeAmount,
				String strFlipkartVoucher) {
			this.str_CustId = strCustId;
			this.str_RechargeType = strRechargeType;
			this.str_MobileName = strMobileName;
			this.str_Operator = strOperator;
			this.str_ApprovedCash = strApprovedCash;
			this.str_RechargeAmount = strRechargeAmount;
			this.str_FlipkartVoucher = strFlipkartVoucher;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(MobileRechargeActivity.this);
			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Stays null when any step throws, including a failed connection or a body that is not
			// JSON; onPostExecute treats null as a failed request.
			String status = null;
			try {
				HttpClient httpclient = new DefaultHttpClient();
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("customers_id",
						str_CustId.trim()));
				nameValuePairs.add(new BasicNameValuePair("paymentType",
						str_RechargeType.trim()));
				nameValuePairs.add(new BasicNameValuePair("mobile_number",
						str_MobileName.trim()));
				nameValuePairs.add(new BasicNameValuePair("mobile_operator",
						str_Operator.trim()));
				nameValuePairs.add(new BasicNameValuePair("flipkart_cash",
						str_FlipkartVoucher.trim()));
				// Server keys do not follow the field names: approved cash goes as
				// approved_cash_mobile and the recharge amount as approved_cash.
				nameValuePairs.add(new BasicNameValuePair(
						"approved_cash_mobile", str_ApprovedCash.trim()));				
				nameValuePairs.add(new BasicNameValuePair("approved_cash",
						str_RechargeAmount.trim()));
				HttpPost httppost = new HttpPost(url);
				// UrlEncodedFormEntity encodes the pairs as an application/x-www-form-urlencoded
				// body.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				data = EntityUtils.toString(response.getEntity());
				// Shutdown happens only after the body is fully read into data; an exception
				// before this line skips it.
				httpclient.getConnectionManager().shutdown();
				// optString returns an empty string when status is missing, so a JSON reply
				// without it counts as a non-null result that is not updated.
				status = new JSONObject(data).optString("status");
			} catch (Exception e) {
			}
			return status;
		}

		@Override
		protected void onPostExecute(String retval) {
			// Comparing from the literal side handles a null retval.
			if ("updated".equals(retval)) {
				dialog.dismiss();
				Intent i = new Intent(MobileRechargeActivity.this,
						MyBuxActivity.class);
				// Tells MyBuxActivity that the request succeeded; finish removes this form from
				// the back stack.
				i.putExtra("payment_response", "1");
				startActivity(i);
				finish();
			} else {
				dialog.dismiss();
				// Null means no usable response; any other status, including an empty one, shows
				// the product-name message.
				if (retval == null)
					showToastAlert("Oops! Payment request failed. Please try again.");
				else
					showToastAlert("Oops! Please enter Product Name.");
			}
		}
	}
}
