/*
 * Lists the stored user's click history and fetches more rows as the list is scrolled near its
 * end. A row offset kept under "post_paging" in the "paging" preferences drives the paging:
 * onCreate sets it to 0 and runs getClickHistory in mode "1" with a progress dialog, and the
 * scroll listener adds 20 and runs mode "2" without one. Each task reads the offset and user id
 * from preferences, parses the page into maps of ten string fields and appends them to
 * arrClickHistory, which backs one ClickHistoryAdapter. Going up or back resets the offset to 0.
 */
package com.ixlerex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlerex.adapter.ClickHistoryAdapter;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyClickHistoryActivity extends ActionBarActivity {
	private ActionBar mActionBar;private LinearLayout ll_history;
	/**
	 * Names of two preference files: the user id is read from USER, and the list offset lives
	 * under "post_paging" in PAGING.
	 */
	private String USER = "user_pref",PAGING = "paging";
	private TextView tv_empty;
	private ListView lv_click_history; 
	private int page_count = 0 , paging;
	private SharedPreferences.Editor editor;
	private SharedPreferences myPreferences,myPreferencesPaging;
	private ConnectivityManager cm;
	private String url = "https://www.shop-rewards.example/api/index.php?action=fetchClickHistory";
	/**
	 * Holds every page fetched so far; the adapter is built on this very list, so later pages
	 * appear by adding to it and notifying the adapter.
	 */
	private ArrayList<HashMap<String, String>> arrClickHistory = new ArrayList<HashMap<String, String>>();
	
	/**
	 * A fetch starts when the last visible row is within visibleThreshold rows of the end;
	 * previousTotal is the item count after the last page arrived, and loading starts true so
	 * nothing more is requested until the first page has grown the count above 0.
	 */
	private int visibleThreshold = 5;
	private int currentPage = 0;
	private int previousTotal = 0;
	private boolean loading = true;
	
	private ProgressDialog dialog;private Typeface tf_regular;
	  @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_myclick_history);
	        mActionBar = getSupportActionBar();
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getString(R.color.actionbar_bg_color))));
	        getSupportActionBar().setTitle("Click History");
	        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        tf_regular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
	        myPreferences = getSharedPreferences(USER, MODE_PRIVATE);
	        myPreferencesPaging = getSharedPreferences(PAGING, MODE_PRIVATE);
	        editor = getSharedPreferences(PAGING, MODE_PRIVATE).edit();
	        lv_click_history = (ListView)findViewById(R.id.lv_click_history);
	        tv_empty = (TextView)findViewById(R.id.tv_empty);
	        ll_history = (LinearLayout)findViewById(R.id.ll_history);
	        try{
	        	// When the screen is started with no extras, getExtras() returns null and this
	        	// line throws the NullPointerException caught below.
	        	String strClickNumber = getIntent().getExtras().getString("click_number");
	        	showToastAlert("Note added successfully for the click number "+strClickNumber);
	        }catch(NullPointerException e){
	        	// no click number passed, so no confirmation is shown
	        }
	        // the list starts again at the first page
	        editor.putInt("post_paging",0);
	        editor.commit();
	        if((cm.getActiveNetworkInfo()!=null)&&(cm.getActiveNetworkInfo().isAvailable()&&(cm.getActiveNetworkInfo().isConnected()))){
	        	new getClickHistory("1").execute();
	        }else {
	            showAlert();
	        }
	        lv_click_history.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {					
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					
					if(lv_click_history != null && lv_click_history.getChildCount() > 0){
			            // check if the first item of the list is visible
			            boolean firstItemVisible = lv_click_history.getFirstVisiblePosition() == 0;
			            // check if the top of the first item is visible
			            boolean topOfFirstItemVisible = lv_click_history.getChildAt(0).getTop() == 0;
			        }
					// Clears the loading flag once a page's rows have reached the list. Example: a
					// first page of 20 rows takes the count from 0 to 20, so loading becomes false
					// and previousTotal becomes 20.
					if(loading){
						if(totalItemCount > previousTotal){
							loading = false;
							previousTotal = totalItemCount;
							currentPage++;
						}
					}
					// near the end of the list: advance the stored index by 20 and fetch the next page
					if((!loading)&&(totalItemCount - visibleItemCount )<= (firstVisibleItem + visibleThreshold)){
						// With 20 rows, 8 visible and the first visible at position 7, 20 - 8 = 12
						// is not above 7 + 5 = 12, so this branch runs and the stored offset goes
						// from 0 to 20.
						paging = myPreferencesPaging.getInt("post_paging",0);
						page_count = paging+20;
        				editor.putInt("post_paging",page_count);
        				editor.commit();
						// Setting loading back to true blocks further fetches until the new page
						// lifts the count above previousTotal; an empty page leaves the count
						// unchanged, so no more pages are requested.
						new getClickHistory("2").execute();
						int position = lv_click_history.getFirstVisiblePosition();
						lv_click_history.setSelection(position);
						loading = true;
			            // check if the first item of the list is visible
			            boolean firstItemVisible = lv_click_history.getFirstVisiblePosition() == 0;
			            // check if the top of the first item is visible
			            boolean topOfFirstItemVisible = lv_click_history.getChildAt(0).getTop() == 0;
					}
				}
			});
	    }
	 /**
	  * The "Yes" button opens the system wireless settings and leaves this screen open; the "No"
	  * button starts by ending the app's own process.
	  */
	 public void showAlert(){
	        AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        alert.setTitle("Verifying Network Connectivity");
	        alert.setMessage("You need Internet Connection to proceed further.\nDo you wish to enable it now ? ");
	        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
	                MyClickHistoryActivity.this.startActivity(intent);
	            }
	        });
	        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                Process.killProcess(Process.myPid());
	                Intent i = new Intent(Intent.ACTION_MAIN);
	                i.addCategory(Intent.CATEGORY_HOME);
	                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); /* redirect to home screen */
	                MyClickHistoryActivity.this.startActivity(i);
	                MyClickHistoryActivity.this.finish();
	            }
	        });
	        AlertDialog dialog = alert.create();
	        dialog.show();
	    }
	
	/**
	 * Loads one page of click history; strMode "1" marks the first load, shown with a modal
	 * progress dialog, and any other value loads quietly.
	 */
	public class getClickHistory extends AsyncTask<ArrayList<HashMap<String,String>>, Void, ArrayList<HashMap<String,String>>>{
        String strMode; 

        public getClickHistory(String mode) {
            strMode = mode;
        }

        /**
         * The dialog is created only in mode "1" and onPostExecute dismisses it only in mode "1",
         * so the two checks must change together.
         */
        protected void onPreExecute() {
            if (strMode.equals("1")) {
                dialog = new ProgressDialog(MyClickHistoryActivity.this);
                dialog.setMessage("Loading...");
                dialog.setCancelable(false);
                dialog.show();
            }
        }
			@Override
		protected ArrayList<HashMap<String,String>> doInBackground(ArrayList<HashMap<String,String>>...params) {
			// The offset is read when the task runs, so it picks up the value the scroll listener
			// committed just before calling execute().
			int page_index = myPreferencesPaging.getInt("post_paging",0);
			JSONParser myJson = new JSONParser();
			String str_user_id = myPreferences.getString("str_user_id","");	
			String strJson = myJson.getJSONFromUrl(url+"&userid="+str_user_id.trim()+"&index="+page_index);
			ArrayList<HashMap<String, String>> getPage = new ArrayList<HashMap<String, String>>();
			try{
				// If the response does not parse as a JSON array, the exception is swallowed and
				// an empty page is returned; optString fills missing fields with empty strings.
				JSONArray jArray = new JSONArray(strJson);
				for(int i=0;i<jArray.length();i++){
					HashMap<String, String> hMap = new HashMap<String, String>();
					JSONObject jObj = jArray.getJSONObject(i);		
					String click_number = jObj.optString("click_number");
					String click_id = jObj.optString("click_id");
					String notes = jObj.optString("notes");
					String ordersubtotal = jObj.optString("ordersubtotal");
					String ordernumber = jObj.optString("ordernumber");
					String product_name = jObj.optString("product_name");
					String click_date = jObj.optString("click_date");
					String click_time = jObj.optString("click_time");
					String title = jObj.optString("title");
					String retailer_id = jObj.optString("retailer_id");
					hMap.put("click_number", click_number);
					hMap.put("click_id", click_id);
					hMap.put("notes", notes);
					hMap.put("ordersubtotal", ordersubtotal);
					hMap.put("ordernumber",ordernumber);
					hMap.put("product_name", product_name);
					hMap.put("click_date", click_date);
					hMap.put("click_time", click_time);
					hMap.put("title", title);
					hMap.put("retailer_id", retailer_id);
					getPage.add(hMap);
				}
			}catch (JSONException e) {
			}
			return getPage;
		}
		@SuppressWarnings("unused")
		@Override
		protected void onPostExecute(ArrayList<HashMap<String,String>> arr) {
			if (strMode.equals("1")) {
                dialog.dismiss();
            }
			// the page is added on the UI thread, and the list keeps its adapter and position
			arrClickHistory.addAll(arr);
			// The test is on the accumulated list, so an empty later page keeps the rows already
			// shown; the empty text appears only when nothing has been loaded at all.
			if(arrClickHistory.size() > 0){
				 try{
		        	ll_history.setVisibility(View.VISIBLE);
		        	// The first non-empty result creates the adapter over arrClickHistory; later
		        	// pages only notify it, because it already holds that list.
		        	if(lv_click_history.getAdapter() == null)
		        		lv_click_history.setAdapter(new ClickHistoryAdapter(MyClickHistoryActivity.this,arrClickHistory));
		        	else
		        		((ClickHistoryAdapter) lv_click_history.getAdapter()).notifyDataSetChanged();
					tv_empty.setVisibility(View.GONE);
		        }catch(NullPointerException npe){}
			}else{
				ll_history.setVisibility(View.GONE);
				lv_click_history.setVisibility(View.GONE);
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
	                editor.putInt("post_paging",0);
    				editor.commit();
	                finish();
	                break;
	        }
	        return true;
	    }
	    @Override
	    public void onBackPressed() {
	        super.onBackPressed();
	        editor.putInt("post_paging",0);
			editor.commit();
	        finish();
	    }
	    // The loading dialog goes with the screen, so its window does not leak.
	    @Override
	    protected void onDestroy() {
	        if (dialog != null && dialog.isShowing()) {
	            dialog.dismiss();
	        }
	        super.onDestroy();
	    }
	    /**
	     * Shows the text as a Crouton banner attached to this activity in the CONFIRM style, not
	     * as a system Toast.
	     */
	    public void showToastAlert(String text){
	    	Crouton.showText(this,text,Style.CONFIRM);
	    }
}
