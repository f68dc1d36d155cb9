/*
 * Collects bank account details for a cash payout request, checks them field by field, and posts
 * them as a form to the payment server on a background task. onCreate fills the three amount
 * fields from the "user_pref" preferences and wires up the request button. The click handler
 * validates the fields, checks connectivity, then starts PaymentRequest. PaymentRequest shows the
 * shared progress dialog, posts the form, reads the "status" key of the JSON reply, and then
 * either moves on to MyBuxActivity or shows an alert. Home and back both restart MainActivity on
 * page 6 with a cleared task.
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
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class BankTransferActivity extends ActionBarActivity {

	private ActionBar mActionBar;
	/**
	 * Progress dialog shown while PaymentRequest runs; it is created in onPreExecute and dismissed
	 * in onPostExecute, so it is only non-null once the first request has started.
	 */
	private ProgressDialog dialog;
	/**
	 * data receives the raw reply body from the background thread; USER names the preferences file
	 * that supplies the amounts and the customer id.
	 */
	private String data, USER = "user_pref";
	private SharedPreferences myPreferences;
	/**
	 * Endpoint for the form POST; its JSON reply is read for a status key.
	 */
	private String url = "https://www.store.example/payment_request_app.php";
	/**
	 * Consulted at click time rather than at start, so connectivity is judged when the request is
	 * about to be sent.
	 */
	private ConnectivityManager cm;

	private EditText edt_account_holder, edt_account_number,
			edt_verify_account_number, edt_name_bank, edt_bank_branch,
			edt_total_approved_cash, edt_flipkart_voucher, edt_remaining_amt,
			edt_ifsc_code;
	private Spinner spn_account_type;
	private Button btn_request_payment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bank_transfer);
		// Clears any alert croutons still queued from another screen so they do not appear over
		// this one.
		Crouton.cancelAllCroutons();

		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		mActionBar = getSupportActionBar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor(getString(R.color.actionbar_bg_color))));

		myPreferences = getSharedPreferences(USER, Context.MODE_PRIVATE);

		edt_account_holder = (EditText) findViewById(R.id.edt_account_holder);
		edt_account_number = (EditText) findViewById(R.id.edt_account_number);
		edt_verify_account_number = (EditText) findViewById(R.id.edt_verify_account_number);
		edt_name_bank = (EditText) findViewById(R.id.edt_name_bank);
		edt_bank_branch = (EditText) findViewById(R.id.bank_branch);
		edt_total_approved_cash = (EditText) findViewById(R.id.edt_total_approved_cash);
		edt_flipkart_voucher = (EditText) findViewById(R.id.edt_flipkart_voucher);
		edt_remaining_amt = (EditText) findViewById(R.id.edt_remaining_amt);
		edt_ifsc_code = (EditText) findViewById(R.id.edt_ifsc_code);
		spn_account_type = (Spinner) findViewById(R.id.spn_account_type);
		btn_request_payment = (Button) findViewById(R.id.btn_request_payment);

		// Fixed two-entry list, so the spinner always has a selected item and getSelectedItem in
		// the click handler has something to return.
		List<String> bank_acc_type = new ArrayList<String>();
		bank_acc_type.add("Savings Account");
		bank_acc_type.add("Current Account");

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				BankTransferActivity.this, android.R.layout.simple_spinner_item,
				bank_acc_type);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn_account_type.setAdapter(dataAdapter);

		// Amounts default to "0.00" when the preference was never stored; the fields stay
		// editable, and whatever text they hold at click time is what gets sent.
		String strApprovedCash = myPreferences.getString("strApprovedCash",
				"0.00");
		String strFlipkartCash = myPreferences.getString("strFlipkartCash",
				"0.00");
		String strCashRemaining = myPreferences.getString("strCashRemaining",
				"0.00");

		edt_total_approved_cash.setText(strApprovedCash);
		edt_flipkart_voucher.setText(strFlipkartCash);
		edt_remaining_amt.setText(strCashRemaining);

		btn_request_payment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Checks run top to bottom and stop at the first failure, so only one alert shows
				// per tap; for example, an empty bank name with everything above it filled gives
				// "Please enter Bank Name" even if the IFSC field is also empty.
				if (edt_account_holder.getText().length() != 0
						&& !edt_account_holder.getText().toString()
								.equals("")) {
					if (edt_account_number.getText().length() != 0
							&& !edt_account_number.getText().toString()
									.equals("")) {
						if (edt_verify_account_number.getText().length() != 0
								&& !edt_verify_account_number.getText()
										.toString().equals("")) {
							// Exact string comparison on the untrimmed text: "1234 " and "1234"
							// count as different here, although both would be trimmed to the same
							// value before sending.
							if (!edt_account_number.getText().toString()
									.equals(edt_verify_account_number.getText()
											.toString())) {

								showToastAlert("Oops! Account Number and Verify Account Number are not equal.");

							} else {

								if (edt_name_bank.getText().length() != 0
										&& !edt_name_bank.getText().toString()
												.equals("")) {

									if (edt_bank_branch.getText().length() != 0
											&& !edt_bank_branch.getText()
													.toString().equals("")) {

										if (edt_total_approved_cash.getText()
												.length() != 0
												&& !edt_total_approved_cash
														.getText().toString()
														.equals("")) {

											if (edt_flipkart_voucher.getText()
													.length() != 0
													&& !edt_flipkart_voucher
															.getText()
															.toString()
															.equals("")) {

												if (edt_remaining_amt.getText()
														.length() != 0
														&& !edt_remaining_amt
																.getText()
																.toString()
																.equals("")) {

													if (edt_ifsc_code
															.getText().length() != 0
															&& !edt_ifsc_code
																	.getText()
																	.toString()
																	.equals("")) {

														// Customer id stored under str_user_id; an empty
														// string is sent if it was never stored.
														String strCustId = myPreferences
																.getString(
																		"str_user_id",
																		"");
														String strAccountName = edt_account_holder
																.getText()
																.toString();
														String strAccountNumber = edt_account_number
																.getText()
																.toString();
														String strBankName = edt_name_bank
																.getText()
																.toString();
														String strIFSC = edt_ifsc_code
																.getText()
																.toString();
														String strAccountType = spn_account_type
																.getSelectedItem()
																.toString();
														String strBankBranch = edt_bank_branch
																.getText()
																.toString();
														String strApprovedCash = edt_total_approved_cash
																.getText()
																.toString();
														String strApprovedCashRemaining = edt_remaining_amt
																.getText()
																.toString();
														String strFlipkartVoucher = edt_flipkart_voucher
																.getText()
																.toString();

														// The active network must exist, be available and be
														// connected; otherwise the user is offered the
														// settings screen and nothing is sent.
														if (cm
																.getActiveNetworkInfo() != null
																&& cm
																		.getActiveNetworkInfo()
																		.isAvailable()
																&& cm
																		.getActiveNetworkInfo()
																		.isConnected()) {
															
															// The payment type is always the fixed text "Bank
															// account"; all values travel through the
															// constructor, so execute() is called with no
															// arguments.
															new PaymentRequest(
																strCustId,
																"Bank account",
																strAccountName,
																strAccountNumber,
																strBankName,
																strIFSC,
																strAccountType,
																strBankBranch,
																strApprovedCash,
																strApprovedCashRemaining,
																strFlipkartVoucher)
																.execute();

														} else {
															showAlert();
														}
													} else {
														showToastAlert("Oops! Please enter IFSC code");
													}
												} else {
													showToastAlert("Oops! Please enter Remaining amount in cash");
												}
											} else {
												showToastAlert("Oops! Please enter Flipkart voucher");
											}
										} else {
											showToastAlert("Oops! Please enter Total Approved cash");
										}
									} else {
										showToastAlert("Oops! Please enter Bank Branch Name");
									}
								} else {
									showToastAlert("Oops! Please enter Bank Name");
								}

							}
						} else {
							showToastAlert("Oops! Please enter Verify Account Number.");
						}
					} else {
						showToastAlert("Oops! Please enter Account Number.");
					}
				} else {
					showToastAlert("Oops! Please enter Account Holder name.");
				}

			}
		});
	}

	// -----------------------------------------------------------------------------------------------
	// Method to show crouton alerts
	// -----------------------------------------------------------------------------------------------
	public void showToastAlert(String str) {
		// Alert-style crouton attached to this activity; used for every validation message and for
		// request failures.
		Crouton.showText(BankTransferActivity.this, str, Style.ALERT);
	}

	// --------------------------------------------------------------------
	// Method asking to enable internet connectivity
	// --------------------------------------------------------------------
	public void showAlert() {
		// Yes opens wireless settings without sending anything, so the user must tap the request
		// button again on return; No ends the app's process.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Verifying Network Connectivity");
		alert.setMessage("You need Internet Connection to proceed further.\n"
				+ "Do you wish to enable it now ? ");

		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});

		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				Process.killProcess(Process.myPid());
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

	// =======================================================================
	// Option item selected listener method
	// =======================================================================
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item returns true, so none fall through to default handling; only home does
		// anything.
		switch (item.getItemId()) {

		case android.R.id.home:
			// NEW_TASK with CLEAR_TASK drops the existing back stack and starts MainActivity
			// fresh, passing the same page extra of 6 that onBackPressed uses.
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("page", 6);
			startActivity(intent);
			finish();

		}
		return true;
	}

	// --------------------------------------------------------------------
	// onBack Press method
	// --------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes this activity first; the task is then replaced by a fresh
		// MainActivity with page 6, the same as the home button.
		super.onBackPressed();
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("page", 6);
		startActivity(intent);
		finish();
	}

	// --------------------------------------------------------------------
	// ASYNC TASK METHOD
	// --------------------------------------------------------------------
	protected class PaymentRequest extends AsyncTask<String, Void, String> {

		/**
		 * Request values captured at click time, so later edits to the fields do not change a
		 * request that is already running.
		 */
		String str_CustId, str_BankType, str_AccountName, str_AccountNumber,
				str_BankName, str_IFSC, str_AccountType, str_BankBranch,
				str_ApprovedCash, str_ApprovedCashRemaining,
				str_FlipkartVoucher;

		public PaymentRequest(String strCustId, String strBankType,
				String strAccountName, String strAccountNumber,
				String strBankName, String strIFSC, String strAccountType,
				String strBankBranch, String strApprovedCash,
				String strApprovedCashRemaining, String strFlipkartVoucher) {

			this.str_CustId = strCustId;
			this.str_BankType = strBankType;
			this.str_AccountName = strAccountName;
			this.str_AccountNumber = strAccountNumber;
			this.str_BankName = strBankName;
			this.str_IFSC = strIFSC;
			this.str_AccountType = strAccountType;
			this.str_BankBranch = strBankBranch;
			this.str_ApprovedCash = strApprovedCash;
			this.str_ApprovedCashRemaining = strApprovedCashRemaining;
			this.str_FlipkartVoucher = strFlipkartVoucher;
		}

		// ----------------------------------------------------------------
		// OnPre Method Of ASync THREAD
		// ----------------------------------------------------------------

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the user cannot dismiss it and interact with the form while the
			// post is in flight.
			dialog = new ProgressDialog(BankTransferActivity.this);
			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
			dialog.show();
		}

		// ----------------------------------------------------------------
		// DoInBackgound Method Of ASync THREAD
		// ----------------------------------------------------------------

		@Override
		protected String doInBackground(String... params) {

			// Stays null when anything below throws, and onPostExecute then shows the
			// failed-request message.
			String status = null;

			try {
				HttpClient httpclient = new DefaultHttpClient();

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Values are trimmed here, after validation, so a field holding only spaces passes
				// the empty checks and is sent as an empty value.
				nameValuePairs.add(new BasicNameValuePair("customers_id",
						str_CustId.trim()));
				nameValuePairs.add(new BasicNameValuePair("paymentType",
						str_BankType.trim()));
				nameValuePairs.add(new BasicNameValuePair("accountname",
						str_AccountName.trim()));
				nameValuePairs.add(new BasicNameValuePair("accountnumber",
						str_AccountNumber.trim()));
				nameValuePairs.add(new BasicNameValuePair("bank_name",
						str_BankName.trim()));
				nameValuePairs.add(new BasicNameValuePair("ifsccode",
						str_IFSC.trim()));
				nameValuePairs.add(new BasicNameValuePair("acccount_type",
						str_AccountType.trim()));
				nameValuePairs.add(new BasicNameValuePair("bank_branch",
						str_BankBranch.trim()));
				nameValuePairs.add(new BasicNameValuePair("approved_cash",
						str_ApprovedCash.trim()));
				nameValuePairs.add(new BasicNameValuePair(
						"approved_cash_remaining",
						str_ApprovedCashRemaining.trim()));
				nameValuePairs.add(new BasicNameValuePair("flipkart_cash",
						str_FlipkartVoucher.trim()));

				HttpPost httppost = new HttpPost(url);
				// UrlEncodedFormEntity encodes the pairs as an application/x-www-form-urlencoded
				// request body.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute the post

				HttpResponse response = httpclient.execute(httppost);
				// The body is kept in the activity's data field and is read fully before the
				// connection manager is shut down.
				data = EntityUtils.toString(response.getEntity());
				httpclient.getConnectionManager().shutdown();
				JSONObject jObj = new JSONObject(data);
				// optString returns an empty string when the key is missing, so a reply without a
				// status yields "" rather than null.
				status = jObj.optString("status");
			}

			catch (Exception e) {
			}

			return status;
		}

		// ----------------------------------------------------------------
		// Post Execute Method Of ASync THREAD
		// ----------------------------------------------------------------

		@Override
		protected void onPostExecute(String retval) {

			// Only the exact status "updated" counts as success: the dialog closes, MyBuxActivity
			// starts with payment_response "1", and this screen finishes.
			if ("updated".equals(retval)) {

				dialog.dismiss();
				Intent i = new Intent(BankTransferActivity.this, MyBuxActivity.class);
				i.putExtra("payment_response", "1");
				startActivity(i);
				finish();

			} else {
				// A null status means the post or the JSON parsing threw; any other status,
				// including "" from a missing key, shows the second message.
				dialog.dismiss();
				if (retval == null)
					showToastAlert("Oops! Payment request failed. Please try again.");
				else
					showToastAlert("Oops! Please enter Product Name.");
			}

		}
	}

}
