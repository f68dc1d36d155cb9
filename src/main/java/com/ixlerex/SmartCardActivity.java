/*
 * Lets the user send a payment request for stored cash amounts to a server. onCreate pre-fills
 * three amount fields from the private "user_pref" preferences. The button handler checks that
 * each field is filled and that the network is up before starting PaymentRequest. That task shows
 * a blocking progress dialog, posts the amounts with the stored user id as a form, and reads a
 * "status" field from the JSON reply. "updated" opens MyBuxActivity with a success flag; anything
 * else shows an alert. Up and back both restart MainActivity in a fresh task on page 6.
 */
package com.ixlerex;

import android.app.Activity;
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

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

public class SmartCardActivity extends ActionBarActivity {

	private Button btn_request_payment;
	private ActionBar mActionBar;
	private ConnectivityManager cm;
	private SharedPreferences myPreferences;
	private String USER = "user_pref";
	private EditText edt_total_approved_cash, edt_flipkart_voucher,
			edt_recharge_amount;
	private String url = "https://www.cashora.example/payment_request_app.php";
	/**
	 * Raw reply body from the latest request; it is written on the background thread and then
	 * parsed as JSON.
	 */
	private String data;
	/**
	 * Shared between PaymentRequest's onPreExecute, which creates and shows it, and onPostExecute,
	 * which dismisses it.
	 */
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_card);
		Crouton.cancelAllCroutons();
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		mActionBar = getSupportActionBar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar()
				.setBackgroundDrawable(
						new ColorDrawable(Color.parseColor(getString(R.color.actionbar_bg_color))));

		 myPreferences=
		 getSharedPreferences(USER, Activity.MODE_PRIVATE);
		
		edt_total_approved_cash = (EditText) findViewById(R.id.edt_total_approved_cash);
		edt_flipkart_voucher = (EditText) findViewById(R.id.edt_flipkart_voucher);
		edt_recharge_amount = (EditText) findViewById(R.id.edt_recharge_amount);
		btn_request_payment = (Button) findViewById(R.id.btn_request_payment);

		// Each amount defaults to "0.00" when its key is absent, so a fresh install shows zeros
		// rather than empty fields.
		String strApprovedCash = myPreferences.getString("strApprovedCash", "0.00");
		String strFlipkartCash = myPreferences.getString("strFlipkartCash", "0.00");
		String strCashRemaining = myPreferences.getString("strCashRemaining", "0.00");
		
		edt_total_approved_cash.setText(strApprovedCash);
		edt_flipkart_voucher.setText(strFlipkartCash);
		edt_recharge_amount.setText(strCashRemaining);
		
		btn_request_payment.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Fields are checked in the order approved cash, voucher, recharge amount; the
				// first empty one gets its own alert and nothing is sent. Both conditions in each
				// test reject only the empty string, so a value of just spaces passes.
				if (edt_total_approved_cash.getText().toString().length() != 0
						&& !edt_total_approved_cash.getText().toString()
								.equals("")) {
					if (edt_flipkart_voucher.getText().toString().length() != 0
							&& !edt_flipkart_voucher.getText().toString()
									.equals("")) {
						if (edt_recharge_amount.getText().toString().length() != 0
								&& !edt_recharge_amount.getText().toString()
										.equals("")) {
							// A missing user id is sent as an empty string rather than stopping
							// the request.
							String strCustId = myPreferences.getString(
									"str_user_id", "");
							String strApprovedCash = edt_total_approved_cash
									.getText().toString();
							String strRechargeAmount = edt_recharge_amount
									.getText().toString();
							String strFlipkartVoucher = edt_flipkart_voucher
									.getText().toString();
							// A connection is required before the task starts; otherwise the
							// dialog offering network settings is shown instead.
							if (cm.getActiveNetworkInfo() != null
									&& cm.getActiveNetworkInfo().isAvailable()
									&& cm.getActiveNetworkInfo().isConnected()) {
								
								// The type is fixed to "Smart Card"; the amounts are sent as typed
								// and are trimmed in doInBackground.
								new PaymentRequest(strCustId,"Smart Card", strApprovedCash,strRechargeAmount, strFlipkartVoucher).execute();
								
							} else {
								showAlert();
							}

						} else {
							showToastAlert("Oops! Please enter Recharge Amount");
						}

					} else {
						showToastAlert("Oops! Please enter Flipkart voucher");
					}
				} else {
					showToastAlert("Oops! Please enter Total approved cash.");
				}
			}
		});

	}

	public void showToastAlert(String text) {
		Crouton.showText(this, text, Style.ALERT);
	}

	public void showAlert() {
		// Yes opens the system wireless settings and leaves this screen open; No ends the app's
		// process.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Verifying Network Connectivity");
		alert.setMessage("You need Internet Connection to proceed further.\n"
				+ "Do you wish to enable it now ? ");
		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(
						Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				android.os.Process.killProcess(android.os.Process.myPid());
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Clearing the task makes MainActivity the only screen, opened on page 6; back does
			// the same after the default back handling.
			Intent intent = new Intent(SmartCardActivity.this,
					MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("page", 6);
			startActivity(intent);
			finish();
			break;

		default:
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent(SmartCardActivity.this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("page", 6);
		startActivity(intent);
		finish();
	}

	/**
	 * Runs one payment request. The constructor captures the field values on the UI thread, so the
	 * background step never reads views.
	 */
	protected class PaymentRequest extends AsyncTask<String, Void, String> {

		String str_CustId, str_RechargeType, str_ApprovedCash, str_RechargeAmount, str_FlipkartVoucher;
		
		public PaymentRequest(String strCustId, String strRechargeType, String strApprovedCash, String strRechargeAmount, String strFlipkartVoucher) {
			this.str_CustId = strCustId;
			this.str_RechargeType = strRechargeType;
			this.str_ApprovedCash = strApprovedCash;
			this.str_RechargeAmount = strRechargeAmount;
			this.str_FlipkartVoucher = strFlipkartVoucher;
		}
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(SmartCardActivity.this);
			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String status = null;
			try {
				HttpClient httpclient = new DefaultHttpClient();
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// The approved-cash field is sent as approved_cash_mobile and the recharge amount
				// as approved_cash.
				nameValuePairs.add(new BasicNameValuePair("customers_id", str_CustId.trim()));
				nameValuePairs.add(new BasicNameValuePair("paymentType", str_RechargeType.trim()));
				nameValuePairs.add(new BasicNameValuePair("flipkart_cash", str_FlipkartVoucher.trim()));
				nameValuePairs.add(new BasicNameValuePair("approved_cash_mobile", str_ApprovedCash.trim()));
				nameValuePairs.add(new BasicNameValuePair("approved_cash", str_RechargeAmount.trim()));
				HttpPost httppost = new HttpPost(url);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				// The connection manager is shut down only after the body has been read into data,
				// since reading needs the open connection.
				data = EntityUtils.toString(response.getEntity());
				httpclient.getConnectionManager().shutdown();
				JSONObject json = new JSONObject(data);
				// optString yields "" when the reply has no status key, so a parsed reply without
				// a status reaches onPostExecute as a non-null value. Any thrown exception leaves
				// status null.
				status = json.optString("status");
			} catch (Exception e) {
			}
			return status;
		}

		@Override
		protected void onPostExecute(String retval) {
			// There are three outcomes. "updated" opens MyBuxActivity with payment_response "1"
			// and closes this screen. null (no reply, or one that could not be parsed) shows the
			// retry message. Any other status, including "", shows the second message. The dialog
			// is dismissed on both paths.
			if ("updated".equals(retval)) {
				dialog.dismiss();
				Intent i = new Intent(SmartCardActivity.this, MyBuxActivity.class);
				i.putExtra("payment_response", "1");	
				startActivity(i);
				finish();
			} else {
				dialog.dismiss();
				if (retval == null)
					showToastAlert("Oops! Payment request failed. Please try again.");
				else
					showToastAlert("Oops! Please enter Product Name.");
			}
		}
	}
}
