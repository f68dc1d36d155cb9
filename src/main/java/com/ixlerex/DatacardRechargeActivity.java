/*
 * Collects a data card recharge request, checks it, posts it as a form to a payment endpoint, and
 * then sends the user on according to the server's answer. onCreate fills the operator spinner and
 * prefills the three amount fields from the shared preferences. The button's listener checks the
 * fields in a fixed order and, if a network is connected, starts PaymentRequest. That task shows a
 * blocking progress dialog and posts the form on a background thread. It then reads the JSON
 * status and, back on the UI thread, either opens MyBuxActivity or shows an alert. Up and Back
 * both restart MainActivity in a fresh task with page 6.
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

public class DatacardRechargeActivity extends ActionBarActivity {

	private EditText edt_data_card_number, edt_total_approved, edt_flipkart_voucher, edt_recharge_amount;
	private Spinner spn_operator;
	private Button btn_request_payment;
	private ActionBar mActionBar;

	private SharedPreferences myPreferences;
	/**
	 * Name of the preferences file that holds the user's id and the cached cash amounts; the
	 * donation screen and the push service open the same file.
	 */
	private String USER = "user_pref";

	/**
	 * Created in onPreExecute and dismissed in onPostExecute, so it is only set once a request has
	 * started.
	 */
	private ProgressDialog dialog;
	/**
	 * Raw response body, written from the background thread in doInBackground before it is parsed.
	 */
	private String data;

	private ConnectivityManager cm;
	/**
	 * Endpoint that receives every payment request from this screen as a URL-encoded form POST.
	 */
	private String url = "https://www.payments.example/payment_request_app.php";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_datacard_recharge);

		// Discard all Croutons currently shown on Display.
		Crouton.cancelAllCroutons();

		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		mActionBar = getSupportActionBar();
		// Enable the Up button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// set Actionbar background color
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getString(R.color.actionbar_bg_color))));

		myPreferences = getSharedPreferences(USER, Context.MODE_PRIVATE);

		edt_data_card_number = (EditText) findViewById(R.id.edt_data_card_number);
		edt_total_approved = (EditText) findViewById(R.id.edt_total_approved);
		edt_flipkart_voucher = (EditText) findViewById(R.id.edt_flipkart_voucher);
		edt_recharge_amount = (EditText) findViewById(R.id.edt_recharge_amount);
		spn_operator = (Spinner) findViewById(R.id.spn_operator);
		btn_request_payment = (Button) findViewById(R.id.btn_request_payment);

		// Operator choices for the spinner
		List<String> list = new ArrayList<String>();
		// Index 0 is a prompt, not an operator; the click handler rejects a request while position
		// 0 is selected.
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

		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn_operator.setAdapter(dataAdapter);
		// With the "0.00" defaults the three amount fields are never empty when the screen first
		// shows, so their empty checks only fail if the user clears them.
		String strApprovedCash = myPreferences.getString("strApprovedCash", "0.00");
		String strFlipkartCash = myPreferences.getString("strFlipkartCash", "0.00");
		String strCashRemaining = myPreferences.getString("strCashRemaining", "0.00");
		edt_total_approved.setText(strApprovedCash);
		edt_flipkart_voucher.setText(strFlipkartCash);
		edt_recharge_amount.setText(strCashRemaining);

		btn_request_payment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Both tests catch the same case, an empty field; text made only of spaces passes
				// and is trimmed only when posted. The checks run in the order card number,
				// approved cash, voucher, amount, so only the message for the first empty field is
				// shown.
				if ((edt_data_card_number.getText().toString().length() != 0) && !(edt_data_card_number.getText().toString().equals(""))) {

					if ((edt_total_approved.getText().toString().length() != 0) && !(edt_total_approved.getText().toString().equals(""))) {

						if ((edt_flipkart_voucher.getText().toString().length() != 0) && !(edt_flipkart_voucher.getText().toString().equals(""))) {

							if ((edt_recharge_amount.getText().toString().length() != 0) && !(edt_recharge_amount.getText().toString().equals(""))) {

								// get customer ID
								String strCustId = myPreferences.getString("str_user_id", "");	
								String strDataCardNumber = edt_data_card_number.getText().toString();
								String strOperator = spn_operator.getSelectedItem().toString();	
								String strApprovedCash = edt_total_approved.getText().toString();
								String strRechargeAmount = edt_recharge_amount.getText().toString();
								String strFlipkartVoucher = edt_flipkart_voucher.getText().toString();

								// The operator is checked only after all four fields are filled.
								// getActiveNetworkInfo returns null when no network is active, so
								// null is tested first, and the network must then be both
								// available and connected.
								if (spn_operator.getSelectedItemPosition() == 0) {
									showToastAlert("Oops! Please select operator.");
								} else if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
									// The type string is sent as paymentType; the customer id
									// falls back to "" when the preference was never stored.
									PaymentRequest paymentRequest = new PaymentRequest(strCustId, "DataCard Recharge", strDataCardNumber, strOperator, strApprovedCash,strRechargeAmount,strFlipkartVoucher);
									paymentRequest.execute();
								} else {
									showAlert();
								}


							} else {
								showToastAlert("Oops! Please enter Data Card Amount");
							}

						} else {
							showToastAlert("Oops! Please enter Flipkart voucher");
						}

					} else {
						showToastAlert("Oops! Please enter Total approved cash.");
					}
				} else {
					showToastAlert("Oops! Please enter data card number.");
				}
			}
		});		

	}// END OF ONCREATE METHOD


	// Show Toast Message
	public void showToastAlert(String text) {
		// Shows the text as a Crouton in the alert style; onCreate cancels any Croutons still on
		// screen so old messages do not linger.
		Crouton.showText(this, text, Style.ALERT);
	}

	/*
	 * Check for Network Connectivity
	 */
	public void showAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Verifying Network Connectivity");
		alert.setMessage("You need Internet Connection to proceed further.\nDo you wish to enable it now ? ");

		// Yes only opens the wireless settings screen; this form stays behind it, so the user can
		// come back and tap the button again.
		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
				startActivity(intent);
			}
		});

		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// No kills this app's own process, found by its pid.
				int pid = android.os.Process.myPid();
				android.os.Process.killProcess(pid);

				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				finish();
			}
		});

		AlertDialog dialog = alert.create();
		dialog.show();
	}

	/*
	 * Payment request AsyncTask
	 */
	protected class PaymentRequest extends AsyncTask<String, Void, String> {
		/**
		 * Copies of the form values taken on the UI thread, so the background thread never reads
		 * the views.
		 */
		String str_CustId, str_RechargeType,str_DataCardNumber,str_Operator,str_ApprovedCash,str_RechargeAmount,str_FlipkartVoucher;

		public PaymentRequest(String strCustId, String strRechargeType, String strDataCardNumber, String strOperator, String strApprovedCash,String strRechargeAmount, String strFlipkartVoucher) {
			this.str_CustId = strCustId;
			this.str_RechargeType = strRechargeType;
			this.str_DataCardNumber = strDataCardNumber;
			this.str_Operator = strOperator;	
			this.str_ApprovedCash = strApprovedCash;
			this.str_RechargeAmount = strRechargeAmount;
			this.str_FlipkartVoucher = strFlipkartVoucher;
		}

		protected void onPreExecute() {
			dialog = new ProgressDialog(DatacardRechargeActivity.this);
			dialog.setMessage("Loading...");
			// Not cancelable, so the form can't be used while the request runs; onPostExecute
			// dismisses it on every outcome.
			dialog.setCancelable(false);
			dialog.show();

		}

		@Override
		protected String doInBackground(String... params) {
			// Stays null if any step throws, for example no connection or a body that is not JSON,
			// and onPostExecute treats null as a failed request.
			String status = null;

			try {
				HttpClient httpclient = new DefaultHttpClient();
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// trim drops surrounding spaces from each value before it is form-encoded.
				nameValuePairs.add(new BasicNameValuePair("customers_id", str_CustId.trim()));
				nameValuePairs.add(new BasicNameValuePair("paymentType", str_RechargeType.trim()));
				nameValuePairs.add(new BasicNameValuePair("datacard_number", str_DataCardNumber.trim()));
				nameValuePairs.add(new BasicNameValuePair("datacard_operator", str_Operator.trim()));
				nameValuePairs.add(new BasicNameValuePair("flipkart_cash", str_FlipkartVoucher.trim()));
				// The total approved field is posted as approved_cash_mobile, and the recharge
				// amount as approved_cash on the next line.
				nameValuePairs.add(new BasicNameValuePair("approved_cash_mobile", str_ApprovedCash.trim()));
				nameValuePairs.add(new BasicNameValuePair("approved_cash", str_RechargeAmount.trim()));

				HttpPost httppost = new HttpPost(url);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				data = EntityUtils.toString(response.getEntity());
				// The client is shut down once the body is read, so its connections are released
				// before the JSON is parsed.
				httpclient.getConnectionManager().shutdown();


				JSONObject jObject = new JSONObject(data);
				// optString gives "" when the key is missing, so a JSON reply without a status
				// reaches onPostExecute as "" rather than null.
				status = jObject.optString("status");

			} catch (Exception e) {

			}

			return status;
		}


		@Override
		protected void onPostExecute(String retval) {


			// Only the exact status "updated" counts as success. For example, {"status":"updated"}
			// opens MyBuxActivity with payment_response "1" and closes this screen.
			if ("updated".equals(retval)) { 
				dialog.dismiss();

				// redirect to My Bux
				Intent i = new Intent(DatacardRechargeActivity.this, MyBuxActivity.class);
				i.putExtra("payment_response", "1");
				startActivity(i);
				finish();

			} else {
				dialog.dismiss();
				// A network or parse failure has its own message; any other status shows the
				// second one.
				if (retval == null)
					showToastAlert("Oops! Payment request failed. Please try again.");
				else
					showToastAlert("Oops! Please enter Product Name.");
			}

		}// END OF PostMethod

	}//END OF PaymentRequest class

	
	// Override this method to do custom remove from back stack logic
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button returns to MainActivity.
			Intent intent = new Intent(DatacardRechargeActivity.this, MainActivity.class);
			// NEW_TASK with CLEAR_TASK clears the current task, so MainActivity starts as its
			// root; page 6 is passed as an extra.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("page",6);
			startActivity(intent);
			finish();
			break;
		}
		// Returns true for every item, including any not handled by the switch.
		return true;
	}
	
	public void onBackPressed() {

		// super finishes this activity first; MainActivity is then started in a cleared task, just
		// as the Up button does it.
		super.onBackPressed();

		// redirect to MainActivity
		Intent intent = new Intent(DatacardRechargeActivity.this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("page",6);
		startActivity(intent);
		finish();


	}
}
