/*
 * Shows prices for the product term passed in the "strSearch" extra. onCreate reads the term, puts
 * it in the title and, when a network connection is up, runs getProductCompare; otherwise it
 * offers to open the wireless settings. The task shows a modal progress dialog, requests the
 * URL-encoded term in the background, maps each JSON object to four string fields and, back on the
 * UI thread, dismisses the dialog and shows either the list or the empty text. There is a single
 * request and no paging.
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
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlerex.adapter.PriceComparisionAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceComparisionActivity extends ActionBarActivity {
	private ActionBar mActionBar;
	private String key,url = "http://www.shop-rewards.example/product_search_webservice.php?";
	private ConnectivityManager cm;private ProgressDialog dialog;
	private ListView lv_search_listing;private TextView tv_empty;
	
	  @Override 
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_search);
	        mActionBar = getSupportActionBar();
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getString(R.color.actionbar_bg_color))));
	        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        lv_search_listing = (ListView)findViewById(R.id.lv_search_listing);
	        tv_empty = (TextView)findViewById(R.id.tv_empty);
	        try{
	       // Without extras, getExtras() returns null and the NullPointerException is caught here,
	       // leaving the default title.
	       key = getIntent().getExtras().getString("strSearch");
	       	getSupportActionBar().setTitle("Price Comparision : "+key);
	        	
	        }catch(NullPointerException npe){
	        	//prevent fc
	        }
	        // All three checks must hold for a fetch; otherwise only the alert is shown and
	        // nothing is loaded.
	        if((cm.getActiveNetworkInfo()!=null)&&(cm.getActiveNetworkInfo().isAvailable()&&(cm.getActiveNetworkInfo().isConnected()))){
	        	new getProductCompare(key).execute();
	        }else {
	            showAlert();
	        }
	    }
	  /**
	   * "Yes" opens the system wireless settings and keeps this screen open; "No" first ends the
	   * app's own process. Nothing here starts the fetch again after the settings change.
	   */
	  public void showAlert(){
	        AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        alert.setTitle("Verifying Network Connectivity");
	        alert.setMessage("You need Internet Connection to proceed further.\nDo you wish to enable it now ? ");
	        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
	                PriceComparisionActivity.this.startActivity(intent);
	            }
	        });
	        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                Process.killProcess(Process.myPid());
	                Intent i = new Intent(Intent.ACTION_MAIN);
	                i.addCategory(Intent.CATEGORY_HOME);
	                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); /* redirect to home screen */
	                PriceComparisionActivity.this.startActivity(i);
	                PriceComparisionActivity.this.finish();
	            }
	        });
	        AlertDialog dialog = alert.create();
	        dialog.show();
	    }
	/**
	 * Takes the search term in its constructor rather than through execute(), which is called with
	 * no arguments.
	 */
	public class getProductCompare extends AsyncTask<ArrayList<HashMap<String,String>>, Void, ArrayList<HashMap<String,String>>>{
		private String str_search;
		 public getProductCompare(String strSearch) {
			 this.str_search = strSearch;
		}

	        /**
	         * The dialog is kept in the activity field so onPostExecute can dismiss it.
	         */
	        protected void onPreExecute() {
	            dialog = new ProgressDialog(PriceComparisionActivity.this);
	            dialog.setMessage("Loading...");
	            dialog.setCancelable(false);
	            dialog.show();
	        }
	        @Override
		protected ArrayList<HashMap<String, String>> doInBackground(ArrayList<HashMap<String,String>>...arrSearch) {
			JSONParser myJson = new JSONParser();
			// URLEncoder.encode(String) uses the platform default charset and turns spaces into
			// "+", so "red shoes" is sent as "red+shoes".
			String strJson = myJson.getJSONFromUrl(url+"&q="+URLEncoder.encode(str_search));
			ArrayList<HashMap<String,String>> getItem = new ArrayList<HashMap<String,String>>();
			try{
				JSONArray jArray = new JSONArray(strJson);
				for (int i = 0; i < jArray.length(); i++) {
					HashMap<String,String> hMap = new HashMap<String, String>();
					JSONObject jObj = jArray.getJSONObject(i);		
					String p_name = jObj.optString("p_name");
					String price = jObj.optString("price");
					// The JSON "src" and "link" values are stored under "img" and "img_link", so
					// the map keys differ from the JSON keys.
					String img = jObj.optString("src");
					String img_link = jObj.optString("link");
					
					hMap.put("p_name", p_name);
					hMap.put("price", price);
					hMap.put("img",img);
					hMap.put("img_link", img_link);
					
					getItem.add(hMap);
				}
			}catch(JSONException je){}
			return getItem;
		}
		
		@Override
		protected void onPostExecute(ArrayList<HashMap<String,String>> arr) {
			// Both branches dismiss the dialog; a non-empty result gets a new adapter over this
			// list, and an empty one hides the list and shows the empty text.
			if(arr.size() > 0){
				 try{
					 dialog.dismiss();
		        	lv_search_listing.setAdapter(new PriceComparisionAdapter(PriceComparisionActivity.this,arr));
		        	tv_empty.setVisibility(View.GONE);
		        }catch(NullPointerException npe){}
			}else{
				dialog.dismiss();
				lv_search_listing.setVisibility(View.GONE);
                tv_empty.setVisibility(View.VISIBLE);
			}
		}
	}
	  @Override
	    public boolean onOptionsItemSelected(MenuItem item)
	    {
	        switch (item.getItemId())
	        {
	            case android.R.id.home:
	                finish();
	                break;
	        }
	        // Returns true for every item, so no selection reaches the superclass.
	        return true;
	    }
	    @Override
	    public void onBackPressed() {
	        super.onBackPressed();
	        finish();
	    }
}
