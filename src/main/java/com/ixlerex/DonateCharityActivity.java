/*
 * Sends a charity donation request as a form to a payment endpoint and then sends the user on
 * according to the server's answer. onCreate fills the charity spinner with a single entry and
 * prefills the amount from the cached approved cash in the shared preferences. The button's
 * listener checks the amount and the network, then starts PaymentRequest. That task blocks the
 * screen with a progress dialog and posts the form on a background thread. It then reads the JSON
 * status and, on the UI thread, either opens MyBuxActivity or shows an alert. Up and Back both
 * restart MainActivity in a fresh task with page 6.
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

public class DonateCharityActivity extends ActionBarActivity {

	private EditText edt_amount;
	private Spinner spn_charity;
	private Button btn_request_payment;
	private ActionBar mActionBar;

	private SharedPreferences myPreferences;
	private String USER = "user_pref";

	private ProgressDialog dialog;
	private String data;

	private ConnectivityManager cm;
	
	/**
	 * Endpoint that receives the donation form as a URL-encoded POST.
	 */
	private String url = "https://www.payments.example/payment_request_app.php";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_donate_charity);

		// Discard all Croutons currently shown on Display.
		Crouton.cancelAllCroutons();

		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		mActionBar = getSupportActionBar();
		// Enable the Up button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// set Actionbar background color
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getString(R.color.actionbar_bg_color))));

		myPreferences = getSharedPreferences(USER, Context.MODE_PRIVATE);

		edt_amount = (EditText) findViewById(R.id.edt_amount);
		spn_charity = (Spinner) findViewById(R.id.spn_charity);
		btn_request_payment = (Button) findViewById(R.id.btn_request_payment);
		
		// Charity choices for the spinner
		List<String> list = new ArrayList<String>();
		// The list holds one charity and no prompt entry, so its name is the selection and the
		// click handler needs no position check.
		list.add("Aashayein Foundation");
	 
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
	 
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spn_charity.setAdapter(dataAdapter);
        // With the "0.00" default the amount field is non-empty until the user clears it.
        String strApprovedCash = myPreferences.getString("strApprovedCash", "0.00");
        edt_amount.setText(strApprovedCash);

		btn_request_payment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				 // Both tests catch only an empty field; spaces alone pass and are trimmed only
				 // when posted.
				 if ((edt_amount.getText().toString().length() != 0) && !(edt_amount.getText().toString().equals(""))) {
					
					    // get customer ID
			        	String strCustId = myPreferences.getString("str_user_id", "");
			        	String strCharity = spn_charity.getSelectedItem().toString();
			        	String strAmount = edt_amount.getText().toString();
			        		
			        	// getActiveNetworkInfo returns null when no network is active, so null is
			        	// tested first; the network must then be available and connected.
			        	if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
							// The charity's display name from the spinner is what gets posted as
							// charity_id, with "Charity" as the payment type.
							PaymentRequest paymentRequest = new PaymentRequest(strCustId, "Charity",strCharity,strAmount);
							paymentRequest.execute();
			        	 } else {
			                 showAlert();
			        	 }	
			        	 
			        	
				} else {
					showToastAlert("Oops! Please enter amount.");
				}
			}
		});		

	}// END OF ONCREATE METHOD


	// Show Toast Message
	public void showToastAlert(String text) {
		Crouton.showText(this, text, Style.ALERT);
	}

	// Show Toast Message
	public void showToastConfirm(String text) {
		Crouton.showText(this, text, Style.CONFIRM);
	}
	
	/*
	 * Check for Network Connectivity
	 */
	public void showAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Verifying Network Connectivity");
		alert.setMessage("You need Internet Connection to proceed further.\nDo you wish to enable it now ? ");

		// Yes only opens the wireless settings; the form stays, so the user can return and tap
		// again.
		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
				startActivity(intent);
			}
		});

		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// No kills this app's own process by its pid.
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
		 * Values captured on the UI thread, so doInBackground never touches the views.
		 */
		String str_CustId, str_Type,str_Charity,str_Amount;

		public PaymentRequest(String strCustId, String strType, String strCharity, String strAmount) {
			this.str_CustId = strCustId;
			this.str_Type = strType;
			this.str_Charity = strCharity;
			this.str_Amount = strAmount;
		}

		protected void onPreExecute() {
			dialog = new ProgressDialog(DonateCharityActivity.this);
			dialog.setMessage("Loading...");
			// Not cancelable, so the form can't be used while the request runs; onPostExecute
			// dismisses it in both branches.
			dialog.setCancelable(false);
			dialog.show();

		}

		@Override
		protected String doInBackground(String... params) {
			// Left null if anything throws, such as a network error or a body that is not JSON;
			// onPostExecute then shows the retry message.
			String status = null;

			try {
				HttpClient httpclient = new DefaultHttpClient();
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("customers_id", str_CustId.trim()));
				nameValuePairs.add(new BasicNameValuePair("paymentType", str_Type.trim()));
				nameValuePairs.add(new BasicNameValuePair("charity_id", str_Charity.trim()));
				nameValuePairs.add(new BasicNameValuePair("donationamount", str_Amount.trim()));
	
				HttpPost httppost = new HttpPost(url);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				data = EntityUtils.toString(response.getEntity());
				// The client is shut down after the body is read, releasing its connections before
				// parsing.
				httpclient.getConnectionManager().shutdown();
				

				JSONObject jObject = new JSONObject(data);
				// A reply with no status key yields "" here, not null, so it gets the second alert
				// message rather than the retry one.
				status = jObject.optString("status");

			} catch (Exception e) {

			}

			return status;
		}


		@Override
		protected void onPostExecute(String retval) {


			// Only the exact status "updated" succeeds; it opens MyBuxActivity with
			// payment_response "1" and finishes this screen.
			if ("updated".equals(retval)) { 
				dialog.dismiss();

				// redirect to My Bux
				Intent i = new Intent(DonateCharityActivity.this, MyBuxActivity.class);
				i.putExtra("payment_response", "1");
				startActivity(i);
				finish();

			} else {
				dialog.dismiss();
				// A network or JSON error has its own message; any other status shows the second one.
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
			Intent intent = new Intent(DonateCharityActivity.this, MainActivity.class);
			// NEW_TASK with CLEAR_TASK clears the current task so MainActivity starts as its root,
			// with page 6 as an extra.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("page",6);
			startActivity(intent);
			finish();
			break;
		}
		// Returns true for every item, handled or not.
		return true;
	}
	
	public void onBackPressed() {

		// super finishes this activity, then MainActivity is started in a cleared task the same
		// way as the Up button.
		super.onBackPressed();

		// redirect to MainActivity
		Intent intent = new Intent(DonateCharityActivity.this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("page",6);
		startActivity(intent);
		finish();


	}
}
