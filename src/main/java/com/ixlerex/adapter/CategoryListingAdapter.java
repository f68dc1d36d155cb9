/*
 * Lists stores with their cash-back value and title, and opens a store's details when its row is
 * tapped. Tapping the cash-back value requests a tracking link from a smart-login web service and
 * opens that link in an app the user picks. The "login" entry in user_pref sets the request's
 * arguments: a logged-out user types an e-mail in a popup, and a logged-in user is sent with the
 * stored user id. smartLogin shares one non-cancelable ProgressDialog across calls, showing it
 * before the POST and dismissing it in both response callbacks. Row maps need cash_back, title and
 * retailer_id.
 */
package com.ixlerex.adapter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlerex.R;
import com.ixlerex.StoreDetailsActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListingAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	/**
	 * Name of the SharedPreferences file that holds the login flag and the str_user_id read in
	 * getView.
	 */
	private String USER = "user_pref";
	private String smart_url = "https://api.cashback.example/api/index.php?action=smartlogin";
	private Context context;
	private ProgressDialog dialog;
	private Typeface tf_regular;
	private SharedPreferences myPreferences;
	/**
	 * Hold the arguments of the latest smartLogin call; each call overwrites them.
	 */
	private String str_email, str_retailer_id, str_login_type, str_user_id;
	private TextView tv_custom_info_3;

	public CategoryListingAdapter(Context c, ArrayList<HashMap<String, String>> arrCouponsItem) // Constructor
	{
		this.context = c;
		this.data = arrCouponsItem;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tf_regular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Thin.ttf");
		myPreferences = context.getSharedPreferences(USER, Context.MODE_PRIVATE);
		// One progress dialog is built per adapter and reused by every smartLogin call; it cannot
		// be cancelled, so it stays until a response callback dismisses it.
		dialog = new ProgressDialog(context);
		dialog.setMessage("Loading...");
		dialog.setCancelable(false);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Posts email, retailer_id, login_type and cust_id to smart_url. When the reply carries a
	 * non-empty click_number, it opens tracking_link through an app chooser. Callers pass empty
	 * strings for unused arguments, for example ("", id, "thanks", "") from the popup's info link.
	 */
	public void smartLogin(String strEmail, String strRetailerId, String strType, String strUserId) {
		
		this.str_email = strEmail;
		this.str_retailer_id = strRetailerId;
		this.str_login_type = strType;
		this.str_user_id = strUserId;
				
		AsyncHttpClient client = new AsyncHttpClient(); // Async Http Client Definition
		RequestParams params = new RequestParams();

		params.put("email", str_email);
		params.put("retailer_id", str_retailer_id);
		params.put("login_type", str_login_type);
		params.put("cust_id", str_user_id);

		// Shown before the asynchronous post; onSuccess and onFailure each dismiss it, so every
		// way out of the request hides it.
		dialog.show();
		
		client.post(smart_url, params, new AsyncHttpResponseHandler() { // Http Response Code Starts here
			@Override
			public void onSuccess(String response) { // WebService was Successful. Process Response in onSuccess Method
				dialog.dismiss();

				ArrayList<HashMap<String, String>> getCategoryItem = new ArrayList<HashMap<String, String>>();
				try {
					JSONObject jObj = new JSONObject(response);
					HashMap<String, String> hMap = new HashMap<String, String>();
					// optString gives an empty string for a missing key, so a reply without
					// click_number leads to the retry toast below instead of an exception.
					String tracking_link = jObj.optString("tracking_link");
					String click_number = jObj.optString("click_number");

					hMap.put("tracking_link", tracking_link);
					hMap.put("click_number", click_number);

					getCategoryItem.add(hMap);
				} catch (JSONException e) {
					// On unparsable JSON nothing is added, so the size check below skips the link
					// and this toast is the only feedback.
					Toast.makeText(context, "Please try again", Toast.LENGTH_SHORT).show();
				}

				if (getCategoryItem.size() > 0) {
					// Open the tracking link only when a click number was returned
					if (!getCategoryItem.get(0).get("click_number").equals(""))
					{
						String strurl = getCategoryItem.get(0).get("tracking_link");
						Uri uri = Uri.parse(strurl);
						// createChooser makes the user pick a handler each time instead of using a
						// saved default.
						Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), "Open with");
						context.startActivity(chooser);
					}
					else
					{
						Toast.makeText(context, "Please try again", Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable error, String content) {

				dialog.dismiss();
				// Only 404 and 500 get their own messages; any other status, including a failure
				// with no response, falls to the generic connection message.
				if (statusCode == 404) {
					Toast.makeText(context, "Requested resource not found",Toast.LENGTH_LONG).show();
				} else if (statusCode == 500) {
					Toast.makeText(context, "Something went wrong at server end",Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context,"Unexpected Error occcured! [Most common Error: Device might not be connected to Internet]",
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	@Override
	public View getView(final int position, View myView, ViewGroup parent) {

		ViewHolder holder;
		if (myView == null) // If view is null inflate the category_list_item.xml layout file
		{
			myView = inflater.inflate(R.layout.category_list_item, null);
			
			holder = new ViewHolder();
			
			holder.tv_featured_title = (TextView) myView.findViewById(R.id.tv_featured_title);	
			holder.tv_cash_back = (TextView) myView.findViewById(R.id.tv_cash_back);
			myView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) myView.getTag();
		}
				
		String cash_back = data.get(position).get("cash_back");
		
		// Values without a percent sign are treated as amounts: "150" is shown as "Rs 150", while
		// "10%" is left as is. The row map must hold cash_back, since contains is called on it
		// directly.
		if(!cash_back.contains("%"))
		{
			cash_back = "Rs "+cash_back;
		}
		
		holder.tv_cash_back.setText(cash_back);
		holder.tv_featured_title.setText(data.get(position).get("title"));
		 

		holder.tv_cash_back.setTypeface(tf_regular);
		holder.tv_featured_title.setTypeface(tf_regular);

		myView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent i = new Intent(context, StoreDetailsActivity.class);
				// A tap anywhere else on the row opens the store's details for this row's
				// retailer_id, passing page 2.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				i.putExtra("page", 2);
				i.putExtra("retailer_id", data.get(position).get("retailer_id"));
				context.startActivity(i);				
				
			}
		});
		
		holder.tv_cash_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A missing "login" entry defaults to "0", so a user who never logged in gets the
				// e-mail popup.
				String strLogin = myPreferences.getString("login", "0");
				
				if(strLogin.trim().equals("0"))
				{
					// Inside the listeners below, this local popup shadows the progress dialog
					// field; smartLogin still uses the field.
					final Dialog dialog = new Dialog(context);
					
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
							String strEmail = edt_email.getText().toString().replace(" ", "");
							
							if(strEmail.equals(""))
							{
								Toast.makeText(context, "Please enter e-mail", Toast.LENGTH_SHORT).show();
							}
							else if(!emailValidator(strEmail))
							{
								Toast.makeText(context, "Invalid email address", Toast.LENGTH_SHORT).show();
							}
							else
							{
								// A valid e-mail is sent with an empty login type and customer id,
								// and the popup closes while the request runs.
								smartLogin(strEmail, data.get(position).get("retailer_id"), "","");
								
								dialog.dismiss();
							}
						}
					});
					
					iv_close.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					
					tv_custom_info_3.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Skips the e-mail and sends login type "thanks" with an empty e-mail
							// and customer id.
							smartLogin("", data.get(position).get("retailer_id"), "thanks","");
							
							dialog.dismiss();
						}
					});
					
					dialog.show();
				}
				else
				{
					// Logged-in users skip the popup; their stored id is sent as cust_id with
					// login type "no".
					String str_user_id = myPreferences.getString("str_user_id", "");
					smartLogin("", data.get(position).get("retailer_id"), "no",str_user_id);
				}
			}
		});

		return myView;
	}

	private class ViewHolder {
		TextView tv_featured_title, tv_cash_back;
	}
	
	public static boolean emailValidator(String mailAddress) 
	{
	    Pattern pattern;
	    Matcher matcher;
		
		pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
		matcher = pattern.matcher(mailAddress);
		
	    return matcher.matches();
	}
}
