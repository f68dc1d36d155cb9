/*
 * Shows a DTH recharge payment form prefilled with balances cached in shared preferences,
 * validates it, and posts it to a server on a background task. The click handler checks the four
 * text fields in order, then the operator spinner, then network state, and only then starts
 * PaymentRequest with values copied from the form. PaymentRequest shows a blocking progress
 * dialog, posts the form, and reads a status field from the JSON reply; "updated" leads to
 * MyBuxActivity, anything else to an alert. Up and Back both restart MainActivity as a new task
 * with page 6.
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

public class DTHRechargeActivity extends ActionBarActivity {

	private EditText edt_dth_cust_id, edt_total_approved_cash, edt_flipkart_voucher, edt_recharge_amount;
	private Spinner spn_operator;
	private Button btn_request_payment;
	/**
	 * USER names the preferences file that holds the user id and cached balances; data keeps the
	 * raw body of the latest server reply.
	 */
	private String USER = "user_pref", url = "https://www.rewards.example/payment_request_app.php", data;
	/**
	 * Created in PaymentRequest.onPreExecute and dismissed in onPostExecute, so both callbacks
	 * share this one field.
	 */
	private ProgressDialog dialog;
	private SharedPreferences myPreferences;
	/**
	 * Used on each click to decide between posting the request and offering network settings.
	 */
	private ConnectivityManager cm;
	private ActionBar mActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dth_recharge);

		Crouton.cancelAllCroutons();

		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		mActionBar = getSupportActionBar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor(getString(R.color.actionbar_bg_color))));

		myPreferences = this.getSharedPreferences(USER, Context.MODE_PRIVATE);

		edt_dth_cust_id = (EditText) findViewById(R.id.edt_dth_cust_id);
		edt_total_approved_cash = (EditText) findViewById(R.id.edt_total_approved_cash);
		edt_flipkart_voucher = (EditText) findViewById(R.id.edt_flipkart_voucher);
		edt_recharge_amount = (EditText) findViewById(R.id.edt_recharge_amount);
		spn_operator = (Spinner) findViewById(R.id.spn_operator);
		btn_request_payment = (Button) findViewById(R.id.btn_request_payment);

		// Creating adapter for dth provider Spinner

		ArrayList<String> list = new ArrayList<String>();
		// Entry 0 is a prompt, which a request is refused with. The selected label is posted
		// verbatim as dth_operator.
		list.add("Select operator");
		list.add("Airtel Digital TV");
		list.add("Dish TV");
		list.add("Reliance Digital TV");
		list.add("Sun Direct");
		list.add("Tata Sky");
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn_operator.setAdapter(dataAdapter);

		// Each key falls back to "0.00" when nothing is stored; the fields stay editable, so what
		// is posted is whatever the user leaves in them, not these stored values.
		String strApprovedCash = myPreferences.getString("strApprovedCash", "0.00");
		String strFlipkartCash = myPreferences.getString("strFlipkartCash", "0.00");
		String strCashRemaining = myPreferences.getString("strCashRemaining", "0.00");

		edt_total_approved_cash.setText(strApprovedCash);
		edt_flipkart_voucher.setText(strFlipkartCash);
		edt_recharge_amount.setText(strCashRemaining);

		btn_request_payment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only a zero-length text counts as empty here; a value of spaces passes and is
				// trimmed to an empty string before posting. The first empty field gets its own
				// alert and stops the checks.
				if (edt_dth_cust_id.getText().toString().length() != 0 && !edt_dth_cust_id.getText().toString().equals("")) {
					if (edt_total_approved_cash.getText().toString().length() != 0
							&& !edt_total_approved_cash.getText().toString().equals("")) {
						if (edt_flipkart_voucher.getText().toString().length() != 0
								&& !edt_flipkart_voucher.getText().toString().equals("")) {
							if (edt_recharge_amount.getText().toString().length() != 0
									&& !edt_recharge_amount.getText().toString().equals("")) {
								// The user id comes from preferences, not the form, and is an
								// empty string if it was never stored.
								String strCustId = myPreferences.getString("str_user_id", "");
								String strDTHCustId = edt_dth_cust_id.getText().toString();
								String strOperator = spn_operator.getSelectedItem().toString();
								String strApprovedCash = edt_total_approved_cash.getText().toString();
								String strRechargeAmount = edt_recharge_amount.getText().toString();
								String strFlipkartVoucher = edt_flipkart_voucher.getText().toString();

								// The operator is checked only after all four text fields are
								// filled, so its alert appears last.
								if (spn_operator.getSelectedItemPosition() == 0) {
									showToastAlert("Oops! Please select operator.");
								} else if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable()
										&& cm.getActiveNetworkInfo().isConnected()) {
									// Starts only when an active network is both available and
									// connected; values are captured now, so later edits to the
									// form do not change this request.
									new PaymentRequest(strCustId, "DTH Recharge", strDTHCustId, strOperator,
											strApprovedCash, strRechargeAmount, strFlipkartVoucher).execute();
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
				} else {
					showToastAlert("Oops! Please enter DTH customer ID.");
				}
			}
		});
	}

	public void showToastAlert(String text) {
		Crouton.showText(DTHRechargeActivity.this, text, Style.ALERT);
	}

	/**
	 * Yes opens the wireless settings screen and leaves this activity underneath; No terminates
	 * the app process.
	 */
	public void showAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Verifying Network Connectivity");
		alert.setMessage("You need Internet Connection to proceed further.\nDo you wish to enable it now ? ");
		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// closing the application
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
			// The two flags make MainActivity the root of a fresh task, so this activity and
			// anything behind it are removed from the back stack.
			Intent intent = new Intent(DTHRechargeActivity.this, MainActivity.class);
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
		// Back behaves like Up: MainActivity is restarted with the same page extra after the
		// default back handling.
		Intent intent = new Intent(DTHRechargeActivity.this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("page", 6);
		startActivity(intent);
		finish();
	}

	/**
	 * Takes its inputs through the constructor rather than execute parameters, which is why
	 * execute is called with no arguments.
	 */
	protected class PaymentRequest extends AsyncTask<String, Void, String> {

		String str_CustId, str_RechargeType, str_DTHCustId, str_Operator, str_ApprovedCash, str_RechargeAmount,
				str_FlipkartVoucher;

		public PaymentRequest(String strCustId, String strRechargeType, String strDTHCustId, String strOperator,
				String strApprovedCash, String strRechargeAmount, String strFlipkartVoucher) {
			str_CustId = strCustId;
			str_RechargeType = strRechargeType;
			str_DTHCustId = strDTHCustId;
			str_Operator = strOperator;
			str_ApprovedCash = strApprovedCash;
			str_RechargeAmount = strRechargeAmount;
			str_FlipkartVoucher = strFlipkartVoucher;
		}

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the user cannot dismiss it and act on the form while the request
			// is in flight.
			dialog = new ProgressDialog(DTHRechargeActivity.this);
			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Stays null if any step throws, such as a connection error, a non-JSON body or a null
			// input that fails trim; onPostExecute treats null as a failed request.
			String status = null;
			try {
				HttpClient httpclient = new DefaultHttpClient();
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				// Field mapping: the voucher box goes out as flipkart_cash, the approved cash box
				// as approved_cash_mobile and the recharge amount box as approved_cash.
				nameValuePairs.add(new BasicNameValuePair("customers_id", str_CustId.trim()));
				nameValuePairs.add(new BasicNameValuePair("paymentType", str_RechargeType.trim()));

				nameValuePairs.add(new BasicNameValuePair("dth_customer_id", str_DTHCustId.trim()));
				nameValuePairs.add(new BasicNameValuePair("dth_operator", str_Operator.trim()));

				nameValuePairs.add(new BasicNameValuePair("flipkart_cash", str_FlipkartVoucher.trim()));
				nameValuePairs.add(new BasicNameValuePair("approved_cash_mobile", str_ApprovedCash.trim()));
				nameValuePairs.add(new BasicNameValuePair("approved_cash", str_RechargeAmount.trim()));

				HttpPost httppost = new HttpPost(url);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);

				// The body is read fully before the connection manager is shut down, then parsed;
				// optString returns an empty string when the reply has no status key.
				data = EntityUtils.toString(response.getEntity());
				httpclient.getConnectionManager().shutdown();
				JSONObject jb = new JSONObject(data);
				status = jb.optString("status");

			} catch (Exception e) {

			}
			return status;
		}

		@Override
		protected void onPostExecute(String retval) {

			// Only the exact status "updated" counts as success; MyBuxActivity receives
			// payment_response "1" and this screen is closed so Back does not return to the
			// submitted form.
			if ("updated".equals(retval)) {
				dialog.dismiss();
				Intent i = new Intent(DTHRechargeActivity.this, MyBuxActivity.class);
				i.putExtra("payment_response", "1");
				startActivity(i);
				finish();

			} else {
				dialog.dismiss();
				// A null result means the request or parsing failed; any other status, including
				// the empty string from a missing key, gets the second alert.
				if (retval == null)
					showToastAlert("Oops! Payment request failed. Please try again.");
				else
					showToastAlert("Oops! Please enter Product Name.");
			}

		}
	}

}
