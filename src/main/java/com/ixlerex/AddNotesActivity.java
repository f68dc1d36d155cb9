/*
 * Shows a form prefilled from the launching intent's extras and today's date, then posts the
 * values with the stored user id, retailer id and click number to a remote endpoint on a
 * background task. The button handler checks that the first four fields are filled and that a
 * network connection exists before starting AddNotes. Otherwise it shows an alert banner or a
 * settings dialog. AddNotes keeps the reply in the shared field data, and only a reply of "1"
 * returns to MyClickHistoryActivity. Up and back also lead there.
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
import android.widget.Button;
import android.widget.EditText;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AddNotesActivity extends ActionBarActivity {
	
	private ActionBar mActionBar;
	/**
	 * Name of the private preferences file that holds the logged-in user's id under the key
	 * "str_user_id".
	 */
	private String USER = "user_pref";
	private Button btn_add_shopping_note;
	private EditText edt_date, edt_order_subtotal, edt_order_number, edt_product_name, edt_notes;
	/**
	 * The retailer id and click number come only from the intent extras and are read later by
	 * AddNotes on its worker thread. The other four values only seed the form fields.
	 */
	private String strRetailerId, strOrderSubtotal, strOrderNumber, strProductName, strNotes, strClickNumber;
	private SharedPreferences myPreferences;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute of AddNotes.
	 */
	private ProgressDialog dialog;
	private String url = "https://www.shop-service.example/api/index.php?action=updateAddNote";
	/**
	 * Set by doInBackground to the raw response body, or to null when any exception occurs during
	 * the request.
	 */
	private String data;
	private ConnectivityManager cm;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_notes);
		
		// Clears banners still queued from an earlier screen so they don't appear over this form.
		Crouton.cancelAllCroutons();
		
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		mActionBar = getSupportActionBar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getString(R.color.actionbar_bg_color))));
		
		myPreferences = getSharedPreferences(USER, Context.MODE_PRIVATE);
		
		// Every extra is read with getString, and toString is then called on the four form values,
		// so the launching intent has to supply all of them.
		Bundle b = getIntent().getExtras();
		strRetailerId = b.getString("retailer_id");
		strClickNumber = b.getString("click_number");
		strOrderSubtotal = b.getString("ordersubtotal");
		strOrderNumber = b.getString("ordernumber");
		strProductName = b.getString("product_name");
		strNotes = b.getString("notes");
		
		edt_date = (EditText) findViewById(R.id.edt_date);
		edt_order_subtotal = (EditText) findViewById(R.id.edt_order_subtotal);
		edt_order_number = (EditText) findViewById(R.id.edt_order_number);
		edt_product_name = (EditText) findViewById(R.id.edt_product_name);
		edt_notes = (EditText) findViewById(R.id.edt_notes);
		
		btn_add_shopping_note = (Button) findViewById(R.id.btn_add_shopping_note);
		
		Date date = new Date();
		// Full month name, day without padding and four-digit year.
		SimpleDateFormat df = new SimpleDateFormat("MMMM d, yyyy");
		System.out.println("Format 3:   "+ df.format(date));
		// The date is shown and checked for being non-empty, but it is not among the values
		// posted.
		edt_date.setText(df.format(date));
		
		edt_order_subtotal.setText(strOrderSubtotal.toString());
		edt_order_number.setText(strOrderNumber.toString());
		edt_product_name.setText(strProductName.toString());
		edt_notes.setText(strNotes.toString());
		
		btn_add_shopping_note.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in field order and only the first empty field is reported. Notes may
				// be left empty.
				if (edt_date.getText().length() == 0 || edt_date.getText().toString().equals("")) {
					showToastAlert("Oops! Please enter Date.");
				} else if (edt_order_subtotal.getText().length() == 0 || edt_order_subtotal.getText().toString().equals("")) {
					showToastAlert("Oops! Please enter Order Subtotal.");
				} else if (edt_order_number.getText().length() == 0 || edt_order_number.getText().toString().equals("")) {
					showToastAlert("Oops! Please enter Order Number.");
				} else if (edt_product_name.getText().length() == 0 || edt_product_name.getText().toString().equals("")) {
					showToastAlert("Oops! Please enter Product Name.");
				} else {
					// Falls back to an empty user id if none is stored. These locals shadow the
					// activity fields, so the edited form values are sent rather than the original
					// extras.
					String strCustId = myPreferences.getString("str_user_id", "");
					String strOrderSubtotal = edt_order_subtotal.getText().toString();
					String strOrderNumber = edt_order_number.getText().toString();
					String strProductName = edt_product_name.getText().toString();
					String strNotes = edt_notes.getText().toString();
					
					// All three checks must pass. A null network info means there is no active
					// connection, which leads to the settings prompt.
					if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
						new AddNotes(strCustId, strOrderSubtotal, strOrderNumber, strProductName, strNotes).execute();
					} else {
						showAlert();
					}
				}
			}
		});
		
		
		
	}
	
	public void showToastAlert(String message) {
		Crouton.showText(AddNotesActivity.this, message, Style.ALERT);
	}
	
	/**
	 * Yes opens wireless settings and keeps this screen, so the user can press the button again
	 * after returning. No ends the app process.
	 */
	public void showAlert(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Verifying Network Connectivity");
		alert.setMessage("You need Internet Connection to proceed further.\n" +
				"Do you wish to enable it now ? ");
		alert.setPositiveButton("Yes",new DialogInterface.OnClickListener() 
		{ 
			@Override 
			public void onClick(DialogInterface dialog, int which)
			{ 			
				Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				startActivity(i);
			}         
		});
		alert.setNegativeButton("No",new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which)
			{
				android.os.Process.killProcess(android.os.Process.myPid());
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(startMain);
				finish();
				
			}  
		});                 
		AlertDialog dialog = alert.create();
		dialog.show();
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Only the up arrow is handled, and every item returns true, which marks it as consumed.
		switch (item.getItemId()) {
		
		case android.R.id.home:
			Intent intent = new Intent(AddNotesActivity.this, MyClickHistoryActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);  
			startActivity(intent);
			finish();
			break;

		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// The history screen is started even though super.onBackPressed has already begun
		// finishing this activity.
		super.onBackPressed();
		Intent intent = new Intent(AddNotesActivity.this, MyClickHistoryActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);  
		startActivity(intent);
		finish();
	}
	
	protected class AddNotes extends AsyncTask<String, Void, String>{
		
		/**
		 * Copies of the form values taken at click time, so edits made during the request don't
		 * change what is posted.
		 */
		String str_CustId, str_OrderSubtotal, str_OrderNumber, str_ProductName, str_Notes;
		
		public AddNotes(String strCustId, String strOrderSubtotal, String strOrderNumber, String strProductName, String strNotes){
			this.str_CustId = strCustId;
			this.str_OrderSubtotal = strOrderSubtotal;
			this.str_OrderNumber = strOrderNumber;
			this.str_ProductName = strProductName;
			this.str_Notes = strNotes;
		}
		
		@Override
		protected void onPreExecute(){
			// Not cancelable, which blocks the form while the request is in flight.
			dialog = new ProgressDialog(AddNotesActivity.this);
			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
			dialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			try{
				HttpClient httpclient = new DefaultHttpClient();
				
				// The parameter names are the ones the endpoint reads. Every value is trimmed, so
				// surrounding spaces never reach the server. The retailer and click values come
				// from the activity fields set from the intent.
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("userid",str_CustId.trim()));
				nameValuePairs.add(new BasicNameValuePair("retailer",strRetailerId.trim()));
				nameValuePairs.add(new BasicNameValuePair("notes",str_Notes.trim()));
				nameValuePairs.add(new BasicNameValuePair("total",str_OrderSubtotal.trim()));
				nameValuePairs.add(new BasicNameValuePair("orderno",str_OrderNumber.trim()));
				nameValuePairs.add(new BasicNameValuePair("pname",str_ProductName.trim()));
				nameValuePairs.add(new BasicNameValuePair("click",strClickNumber.trim()));
				
				HttpPost httppost = new HttpPost(url);
				// Encodes the pairs as an application/x-www-form-urlencoded body in UTF-8.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				
				HttpResponse response = httpclient.execute(httppost);
				data = EntityUtils.toString(response.getEntity());
				// Shuts down the client's connections only after the body has been fully read into
				// a string.
				httpclient.getConnectionManager().shutdown();
								
			}catch(Exception e){
				// Any failure, including a null value reaching trim, becomes null, which
				// onPostExecute treats as not saved.
				data = null;
			}
			return data;
		}
		
		@Override
		protected void onPostExecute(String retval){
			dialog.dismiss();
			// Success means the literal "1" after trimming. For example, "1\n" counts, but "true"
			// or a JSON body does not.
			if (retval != null && retval.trim().equals("1")) {
				Intent intent = new Intent(
						AddNotesActivity.this,
						MyClickHistoryActivity.class);
				
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); 
				// Passes the click number back so the history screen receives it as an extra.
				intent.putExtra("click_number", strClickNumber.trim());
				startActivity(intent);
				finish();
			} else {
				showToastAlert("Oops! Note not saved. Please try again.");
			}
		}
		
	}

}
