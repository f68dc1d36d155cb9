/*
 * Shows the coupon list for one store. onCreate reads the page, retailer_id and title extras and
 * sets up the action bar. If a network is connected it starts getDealsCoupon; otherwise it offers
 * the wireless settings. getDealsCoupon shows a blocking progress dialog and downloads the store's
 * coupon array on a background thread, building one string map per coupon. It then either binds
 * the list to StoreDealsAdapter or shows the empty message with a go-back button. The task uses
 * the activity's dialog, list and empty-view fields, so the views are looked up before it starts.
 */
package com.ixlerex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlerex.adapter.StoreDealsAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreDealsActivity extends ActionBarActivity {

	private int page = 0;
	private ConnectivityManager cm;
	private String url = "http://www.store-api.example/api/index.php?action=fetchStoreCoupons";
	private ListView lv_store_details;
	private ProgressDialog dialog;
	/**
	 * Stays empty when the intent has no extras, because the catch below leaves every default in
	 * place.
	 */
	private String retailer_id="";
	private ActionBar mActionBar;
	private TextView tv_empty;
	private Button btn_go_back;
	private String strTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_deals);
		
		// With no extras, getExtras returns null and the first call throws. The catch keeps page
		// 0, an empty retailer_id and a null strTitle, so the bar title then reads "null -
		// Coupons".
		try{
			Bundle b = getIntent().getExtras();
			page = b.getInt("page");
			retailer_id = b.getString("retailer_id");
			strTitle = b.getString("title");
		}catch(NullPointerException e){
		}
		
		mActionBar = getSupportActionBar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getString(R.color.actionbar_bg_color))));
		getSupportActionBar().setTitle(strTitle+" - Coupons");
        
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		lv_store_details = (ListView) findViewById(R.id.lv_store_details);
		
		tv_empty = (TextView) findViewById(R.id.tv_empty);
		btn_go_back = (Button) findViewById(R.id.btn_go_back);
	       
		// This button is made visible only when the coupon list comes back empty.
		btn_go_back.setOnClickListener(new View.OnClickListener() {        
	  	     @Override
	  	     public void onClick(View v) {
	  	         finish();
	  	    }
	     });
		
		// *Verify Network Connectivity.
		if((cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected())){
			// Runs only when an active network exists and reports itself both available and
			// connected. The fetch is started only from onCreate, so coming back from the settings
			// screen does not retry it.
			new getDealsCoupon().execute(new ArrayList[] {});
		}else{
			showAlert();
		}
	}
	
	public void showAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(StoreDealsActivity.this);
        alert.setTitle("Verifying Network Connectivity");
        alert.setMessage("You need Internet Connection to proceed further.\nDo you wish to enable it now ? ");

        alert.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                        // Yes only opens the wireless settings on top of this activity, which
                        // stays underneath.
                        startActivity(new Intent(
                                android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                    }
                });
        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
            	android.os.Process.killProcess(android.os.Process.myPid());
        		
        		Intent homeIntent= new Intent(Intent.ACTION_MAIN);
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
	  case android.R.id.home:	// Top Left arrow clicked.
		  finish();
	   break;
      }
	return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	/**
	 * Takes no real input: execute is given an empty array, and doInBackground reads url and
	 * retailer_id from the activity instead.
	 */
	public class getDealsCoupon extends AsyncTask<ArrayList<HashMap<String, String>>, Void, ArrayList<HashMap<String, String>>>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(StoreDealsActivity.this);
			dialog.setMessage("Loading...");
			// The user cannot dismiss the dialog, so the screen stays blocked until onPostExecute
			// dismisses it in either branch.
			dialog.setCancelable(false);
			dialog.show();
		}
		
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(ArrayList<HashMap<String, String>>... params) {
			
			JSONParser myJson = new JSONParser();
			// For example, retailer_id 42 adds "&store_id=42" to the fixed url.
			String strJson = myJson.getJSONFromUrl(url+"&store_id="+retailer_id);
			
			ArrayList<HashMap<String, String>> getItem = new ArrayList<HashMap<String,String>>();
			
			try{
				// If the text is not a JSON array, the exception is swallowed and an empty list is
				// returned. If a later element fails, the coupons parsed before it are kept.
				JSONArray jArray = new JSONArray(strJson);
				
				for (int i = 0; i < jArray.length(); i++) {
					
					HashMap<String, String> hMap = new HashMap<String, String>();
					JSONObject jObj = jArray.getJSONObject(i);
					
					// This local shadows the activity's retailer_id only inside the loop.
					// optString returns an empty string for a missing key, so every map always
					// holds all seven keys.
					String retailer_id = jObj.optString("retailer_id");
					String title = jObj.optString("title");
					String click_url = jObj.optString("click_url");
					String coupon_description = jObj.optString("coupon_description");
					String coupon_code = jObj.optString("coupon_code");
					String image_URL = jObj.optString("image_URL");
					String target_url = jObj.optString("target_url");
					
					hMap.put("retailer_id", retailer_id);
					hMap.put("title", title);
					hMap.put("click_url", click_url);
					hMap.put("coupon_description", coupon_description);
					hMap.put("coupon_code", coupon_code);
					hMap.put("image_URL", image_URL);
					hMap.put("target_url", target_url);
					
					getItem.add(hMap);
				}
			}catch(JSONException e){
			}
			return getItem;
		}
		
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> arrMainItem) {
			// An empty list, whether the store has no coupons or parsing failed, takes the else
			// branch and hides the list.
			if(arrMainItem.size() > 0){
				dialog.dismiss();
				StoreDealsAdapter mainAdapter = new StoreDealsAdapter(StoreDealsActivity.this, arrMainItem);
		    	lv_store_details.setAdapter(mainAdapter);
		    	tv_empty.setVisibility(View.GONE);
				btn_go_back.setVisibility(View.GONE);
			}else{
				dialog.dismiss();	
				lv_store_details.setVisibility(View.GONE);
				tv_empty.setVisibility(View.VISIBLE);
				btn_go_back.setVisibility(View.VISIBLE);
			}		
			
		}
	}
}
