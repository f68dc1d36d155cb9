/*
 * Shows one store's cashback details and sends the user to the store through a tracking link.
 * onCreate reads the page, retailer_id and push_notification extras, wires the buttons and, when a
 * network is connected, runs fetchStoreDetails. That task fills the logo, cashback and conditions
 * from the first array element, records the title and saves the store URL in preferences. Shop Now
 * asks a logged-out user for an e-mail or uses the saved user id. Either way it runs SmartLogin,
 * which opens the returned link in a chooser. The coupons button passes page, retailer_id and the
 * loaded title to StoreDealsActivity.
 */
package com.ixlerex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreDetailsActivity extends ActionBarActivity {

	private int page = 0;
	/**
	 * When this is 1, leaving by back or up relaunches MainActivity in a fresh task. Any other
	 * value, including the default 0, only finishes.
	 */
	private int push_notification = 0;
	private String retailer_id;
	/**
	 * Name of the private preferences file that holds the login flag, the user id and the saved
	 * store URL.
	 */
	private String USER = "user_pref";
	private String url = "http://www.store-api.example/api/index.php?action=fetchStoreDetail";
	private String smart_url = "https://www.store-api.example/api/index.php?action=smartlogin";
	private ConnectivityManager cm;
	private String page_url;
	private SharedPreferences myPreferences;
	private String data;
	/**
	 * dialog1 is shown and dismissed only by fetchStoreDetails, and dialog2 only by SmartLogin.
	 */
	private ProgressDialog dialog1;
	private ProgressDialog dialog2;
	private ImageView iv_store_logo;
	private TextView tv_cash, tv_store_cash, tv_foldText, tv_custom_info_3;
	private Button btn_shop_now, btn_deals_coupon;
	private LinearLayout ll_section1, ll_section2;
	private SharedPreferences.Editor editor;
	private Typeface tf_regular;
	/**
	 * Set only after fetchStoreDetails succeeds. Until then it is null and is passed to
	 * StoreDealsActivity as null.
	 */
	private String strTitle;
	private ActionBar mActionBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_details);

		tf_regular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");

		cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		myPreferences = this.getSharedPreferences(USER, Context.MODE_PRIVATE);
		editor = this.getSharedPreferences(USER, Context.MODE_PRIVATE).edit();
		
		mActionBar = getSupportActionBar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getString(R.color.actionbar_bg_color))));
		
		// Missing extras make the first call throw. page and push_notification stay 0, and
		// retailer_id stays null, so the request then carries "store_id=null".
		try{
			Bundle b = getIntent().getExtras();
			page = b.getInt("page");
			retailer_id = b.getString("retailer_id");
			push_notification = b.getInt("push_notification");
		}catch(NullPointerException e){
		}
		
		ll_section2 = (LinearLayout) findViewById(R.id.section2);
		tv_cash = (TextView) findViewById(R.id.tv_cash);
		tv_store_cash = (TextView) findViewById(R.id.tv_store_cash);
		tv_foldText = (TextView) findViewById(R.id.tv_foldText);
		iv_store_logo = (ImageView) findViewById(R.id.iv_store_logo);
		btn_shop_now = (Button) findViewById(R.id.btn_shop_now);
		btn_deals_coupon = (Button) findViewById(R.id.btn_deals_coupon);
		
		// Set Fonts  
        tv_cash.setTypeface(tf_regular);
        tv_store_cash.setTypeface(tf_regular);
        btn_shop_now.setTypeface(tf_regular);
		btn_deals_coupon.setTypeface(tf_regular);
		
		btn_shop_now.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// A missing flag defaults to "0". A user counts as logged in only when some other
				// value, after trimming, is stored.
				String strLogin = myPreferences.getString("login", "0");
				if(strLogin.trim().equals("0")){
					// Final so the submit, close and info listeners below can all dismiss the same
					// dialog.
					final Dialog dialog = new Dialog(StoreDetailsActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.custom_dialog);
					dialog.setTitle("Show Now");
					
					tv_custom_info_3 = (TextView) dialog.findViewById(R.id.tv_custom_info_3);
					final EditText edt_email = (EditText) dialog.findViewById(R.id.edt_email);
					Button btn_submit = (Button) dialog.findViewById(R.id.btn_submit);
					ImageView iv_close = (ImageView) dialog.findViewById(R.id.iv_close);
					
					btn_submit.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String strEmail = edt_email.getText().toString();
							strEmail = strEmail.replace(" ", "");
							
							if(strEmail.equals("")){
								Toast.makeText(getApplicationContext(), "Please enter e-mail", Toast.LENGTH_SHORT).show();
							}else if(emailValidator(strEmail)==false){
								Toast.makeText(getApplicationContext(), "Invalid email address", Toast.LENGTH_SHORT).show();
							}else{
								// The dialog closes as soon as the task starts, and the result is
								// handled in SmartLogin.onPostExecute.
								new SmartLogin(strEmail, retailer_id, "", "").execute(new ArrayList[] {});
									dialog.dismiss();
							}
						}
					});
					
					iv_close.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					
					tv_custom_info_3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// This path sends no e-mail, login type "thanks" and an empty customer
							// id.
							new SmartLogin("", retailer_id, "thanks", "").execute(new ArrayList[] {});
							dialog.dismiss();
						}
					});
					dialog.show();
				}else{
					// Logged-in users skip the dialog and send login type "no" with the stored
					// user id, which defaults to empty.
					String str_user_id = myPreferences.getString("str_user_id", "");
					new SmartLogin("", retailer_id, "no", str_user_id).execute(new ArrayList[] {});
				}
			}
		});
		
		btn_deals_coupon.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				Intent i_deals = new Intent(StoreDetailsActivity.this, StoreDealsActivity.class);
				i_deals.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				i_deals.putExtra("page", page);
				i_deals.putExtra("retailer_id", retailer_id);
				// strTitle is null if this is pressed before the store details have loaded.
				i_deals.putExtra("title", strTitle);
				startActivity(i_deals);
			}
		});
		
		// *Verify Network Connectivity.
		if((cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected())){
			// The store details are fetched only here, so returning from the settings screen does
			// not load them.
			new fetchStoreDetails().execute(new ArrayList[] {});
		}else{
			showAlert();
		}
	}
	
	// Saves the store page URL in the user preferences.
	private String getPageURL(String strURL) {
		
		// commit writes synchronously before the same URL is handed back.
		editor.putString("strURL", strURL);
		editor.commit();
		return strURL;
	}
	
	/**
	 * Does the same as building SmartLogin directly, which the click handlers above do themselves.
	 */
	public void smartLogin(String str_email, String str_retailer_id, String str_type, String str_cutomer_id) {
		new SmartLogin(str_email, str_retailer_id, str_type, str_cutomer_id).execute(new ArrayList[] {});
	}
	
	public void showAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(StoreDetailsActivity.this);
        alert.setTitle("Verifying Network Connectivity");
        alert.setMessage("You need Internet Connection to proceed further.\nDo you wish to enable it now ? ");

        alert.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                            final int which) {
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
		  
		  // NEW_TASK with CLEAR_TASK replaces the whole task with MainActivity, passing the page
		  // extra through.
		  if(push_notification == 1){
				Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("page", page);
				startActivity(intent);
				finish();
	    	}else{
	    		finish();
	    	}
	   break;
      }
	return true;
	}
	
	@Override
	public void onBackPressed() {
		// The default back handling runs first, and the same push_notification branch as the up
		// arrow follows.
		super.onBackPressed();
		if(push_notification == 1){
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("page", page);
			startActivity(intent);
			finish();
    	}else{
    		finish();
    	}
	}
	
	public static boolean emailValidator(final String mailAddress) {
        Pattern pattern;
        Matcher matcher;
        String EMAIL_PATTERN =
            "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(mailAddress);
        return matcher.matches();
    }
	
	protected class fetchStoreDetails extends AsyncTask<ArrayList<String>, Void, ArrayList<HashMap<String, String>>>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog1 = new ProgressDialog(StoreDetailsActivity.this);
			dialog1.setMessage("Loading...");
			dialog1.setCancelable(false);
			dialog1.show();
		}
		
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(ArrayList<String>... params) {
			
			JSONParser myJson = new JSONParser();
			// retailer_id is appended as it is, for example "&store_id=42".
			String strJson = myJson.getJSONFromUrl(url+"&store_id="+retailer_id);
			ArrayList<HashMap<String, String>> getItem = new ArrayList<HashMap<String,String>>();
			
			try{
				JSONArray jArray = new JSONArray(strJson);
				
				for (int i = 0; i < jArray.length(); i++) {
					
					HashMap<String, String> hMap = new HashMap<String, String>();
					JSONObject jObj = jArray.getJSONObject(i);
					
					// These locals, including url, shadow the activity fields inside the loop. The
					// JSON key "image" is stored under "img_path".
					String retailer_id = jObj.optString("retailer_id");
					String img_path = jObj.optString("image");
					String title = jObj.optString("title");
					String img_link = jObj.optString("img_link");
					String cash_back = jObj.optString("cash_back");
					String description = jObj.optString("description");
					String cashback_conditions = jObj.optString("cashback_conditions");
					String url = jObj.optString("url");
					
					hMap.put("retailer_id", retailer_id);
					hMap.put("img_path", img_path);
					hMap.put("title", title);
					hMap.put("img_link", img_link);
					hMap.put("cash_back", cash_back);
					hMap.put("description", description);
					hMap.put("cashback_conditions", cashback_conditions);
					hMap.put("url", url);
					
					getItem.add(hMap);
				}
			}catch(JSONException e){
			}
			return getItem;
		}
		
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> arrMainItem) {
			// Only the first element is used, and any others are ignored.
			if(arrMainItem.size() > 0){
				dialog1.dismiss();
				Picasso.with(getApplicationContext()).load(arrMainItem.get(0).get("img_path")).noFade().fit().into(iv_store_logo);
				strTitle = arrMainItem.get(0).get("title");
		        
		        String cash_back = arrMainItem.get(0).get("cash_back");
		        // Example: "50" is shown as "Rs. 50", while "10%" is shown unchanged.
		        if(!cash_back.contains("%")){
		        	cash_back = "Rs. "+cash_back;
		        }
				
				tv_cash.setText(cash_back);
				
				String cashback_conditions = arrMainItem.get(0).get("cashback_conditions");
				if(!cashback_conditions.equals("")){
					// Each percent-encoded closing list-item tag becomes <br> before decoding, so
					// every list item ends in a line break.
					String condition = cashback_conditions.replace("%3C%2Fli%3E", "<br>");
					// Uri.decode leaves plus signs as they are, so they are turned into spaces
					// here. Html.fromHtml then renders the <br> tags as line breaks.
					String cashback_condition  = Uri.decode(condition).replace("+"," ");
					tv_store_cash.setText(Html.fromHtml(cashback_condition.trim()));
				}else{
					tv_store_cash.setText("No cashback conditions");
				}
				// Keeps the store page URL in preferences under "strURL".
				getPageURL(arrMainItem.get(0).get("url"));
			}else{
				dialog1.dismiss();
			}
		}
	}
	
	/**
	 * Requests a tracking link for one store and opens it. The four constructor values become
	 * query parameters.
	 */
	public class SmartLogin extends AsyncTask<ArrayList<HashMap<String, String>>, Void, ArrayList<HashMap<String, String>>> {

		String str_retailer_id, str_email, str_login_type, str_user_id;
		
		public SmartLogin (String strEmail, String strRetailerId, String strLoginType, String strUserId){
			str_email = strEmail;
			str_retailer_id = strRetailerId;
			str_login_type = strLoginType;
			str_user_id = strUserId;
		}
		
		@Override
		protected void onPreExecute() {
			dialog2 = new ProgressDialog(StoreDetailsActivity.this);
			dialog2.setMessage("Loading...");
			dialog2.setCancelable(false);
			dialog2.show();
		}
		
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(ArrayList<HashMap<String, String>>... params) {
			
			ArrayList<HashMap<String, String>> getCategoryItem = new ArrayList<HashMap<String, String>>();
			
			try{
				
				JSONParser myJson = new JSONParser();
				// Only the e-mail is URL-encoded. For example, login type "no" with user id 7 ends
				// in "&login_type=no&cust_id=7".
				String strJson = myJson.getJSONFromUrl(smart_url+"&email="+Uri.encode(str_email)+"&retailer_id="+str_retailer_id+"&login_type="+str_login_type+"&cust_id="+str_user_id);
				
				// The response must be a single JSON object. A parse failure leaves the list
				// empty.
				JSONObject jObj = new JSONObject(strJson);
				HashMap<String, String> hMap = new HashMap<String, String>();
				
				String tracking_link = jObj.optString("tracking_link");
				String click_number = jObj.optString("click_number");
				
				hMap.put("tracking_link", tracking_link);
				hMap.put("click_number", click_number);
				
				getCategoryItem.add(hMap);
			}catch(JSONException e){
			}
			return getCategoryItem;
		}
		
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> arrLink) {
			
			dialog2.dismiss();
			// Success needs a non-empty click_number. An empty list, or a missing click_number
			// that optString turns into "", shows the retry toast instead.
			if(arrLink.size() > 0 && !"".equals(arrLink.get(0).get("click_number"))){
				String strurl = arrLink.get(0).get("tracking_link");
				Uri uri = Uri.parse(strurl);
		    	// A chooser is always shown, even when only one app can open the link.
		    	Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), "Open with");
				startActivity(chooser);
			}else{
				Toast.makeText(StoreDetailsActivity.this, "Please try again", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
