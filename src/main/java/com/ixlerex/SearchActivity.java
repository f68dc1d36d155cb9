/*
 * Searches stores for the term passed in the "key" extra and lists the results with their cash
 * back. onCreate reads the term into the key field and puts it in the title, then runs
 * getSearchItems when a network connection is up, or offers to open the wireless settings
 * otherwise. The task shows a modal progress dialog, sends the trimmed, URL-encoded term in the
 * background, turns each JSON object into a map of five string fields and, on the UI thread,
 * dismisses the dialog and shows either the list or the empty text.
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

import com.ixlerex.adapter.SearchAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends ActionBarActivity {
	private ActionBar mActionBar;
	private String key,url = "http://www.shop-rewards.example/api/index.php?action=searchStores";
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
	        // Without extras, getExtras() returns null and the caught NullPointerException leaves
	        // the default title.
	        key = getIntent().getExtras().getString("key");
	        getSupportActionBar().setTitle("Search : "+key);
	        }catch(NullPointerException e){
	        	// prevent f.c.
	        }
	        // A fetch runs only when the active network is available and connected.
	        if((cm.getActiveNetworkInfo()!=null)&&(cm.getActiveNetworkInfo().isAvailable()&&(cm.getActiveNetworkInfo().isConnected()))){
	        	new getSearchItems().execute();
	        }else {
	            showAlert();
	        }
	    }
	  /**
	   * "Yes" opens the system wireless settings and leaves this screen open; "No" first ends the
	   * app's own process.
	   */
	  public void showAlert(){
	        AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        alert.setTitle("Verifying Network Connectivity");
	        alert.setMessage("You need Internet Connection to proceed further.\nDo you wish to enable it now ? ");
	        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
	                SearchActivity.this.startActivity(intent);
	            }
	        });
	        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                Process.killProcess(Process.myPid());
	                Intent i = new Intent(Intent.ACTION_MAIN);
	                i.addCategory(Intent.CATEGORY_HOME);
	                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); /* redirect to home screen */
	                SearchActivity.this.startActivity(i);
	                SearchActivity.this.finish();
	            }
	        });
	        AlertDialog dialog = alert.create();
	        dialog.show();
	    }
	/**
	 * Has no constructor and reads the activity's key field when it runs, so key must be set
	 * before execute() is called.
	 */
	protected class getSearchItems extends AsyncTask<ArrayList<String>, Void, ArrayList<HashMap<String,String>>>{
	        protected void onPreExecute() {
	            dialog = new ProgressDialog(SearchActivity.this);
	            dialog.setMessage("Loading...");
	            dialog.setCancelable(false);
	            dialog.show();
	        }
			@Override
		protected ArrayList<HashMap<String, String>> doInBackground(ArrayList<String>...arg0) {
			JSONParser myJson = new JSONParser();
			// The term is trimmed and then encoded, so " red shoes " is sent as "red+shoes".
			String strJson = myJson.getJSONFromUrl(url+"&search_key="+URLEncoder.encode(key.trim()));
			ArrayList<HashMap<String,String>> getSearchItem = new ArrayList<HashMap<String,String>>();
			try{
				JSONArray jArray = new JSONArray(strJson);
				for (int i = 0; i < jArray.length(); i++) {
					HashMap<String,String> hMap = new HashMap<String, String>();
					JSONObject jObj = jArray.getJSONObject(i);		
					String retailer_id = jObj.optString("retailer_id");
					// The JSON "image" value is stored under "img_path"; the other four fields
					// keep their JSON names.
					String img_path = jObj.optString("image");
					String title = jObj.optString("title");
					String img_link = jObj.optString("img_link");
					String cash_back = jObj.optString("cash_back");
					
					hMap.put("retailer_id", retailer_id);
					hMap.put("img_path", img_path);
					hMap.put("title", title);
					hMap.put("img_link", img_link);
					hMap.put("cash_back",cash_back);
					
					getSearchItem.add(hMap);
				}
			}catch(JSONException je){}
			return getSearchItem;
		}
		
		@Override
		protected void onPostExecute(ArrayList<HashMap<String,String>> arrSearchItem) {
			// The dialog is dismissed in both branches; each run replaces the adapter with one
			// over this result.
			if(arrSearchItem.size() > 0){
				dialog.dismiss();
				lv_search_listing.setAdapter(new SearchAdapter(SearchActivity.this,arrSearchItem));
				tv_empty.setVisibility(View.GONE);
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
