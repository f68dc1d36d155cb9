/*
 * Binds a list of coupon maps to list rows and turns taps on a row's buttons into navigation,
 * clipboard copies and a server login request. getView fills each recycled row from the map at its
 * position and attaches listeners that capture that position. The shop and copy taps both check
 * the stored "login" preference. When it is "0", a dialog collects an e-mail or offers a skip;
 * otherwise the saved user id is sent. Every one of these paths ends in smartLogin, which posts
 * the values and opens the returned tracking link. The constructor creates one ProgressDialog and
 * the preferences, and all rows share them.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlerex.R;
import com.ixlerex.StoreDealsActivity;
import com.ixlerex.StoreDetailsActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponsAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater = null;
	private Typeface tf_regular;
	/**
	 * Each map is one coupon keyed by img_path, coupon_description, cashback, coupon_code,
	 * retailer_id and title; the list passed to the constructor replaces this empty default.
	 */
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	
	private ProgressDialog dialog;
	private SharedPreferences myPreferences;
	private String USER = "user_pref";
	/**
	 * Reassigned whenever a login dialog is built, so it refers to a view inside the most recently
	 * built dialog.
	 */
	private TextView tv_custom_info_3;
	private String smart_url = "https://www.ixlerex.com/api/index.php?action=smartlogin";
	/**
	 * Copies of the latest smartLogin arguments; each call overwrites all four before posting.
	 */
	private String str_email, str_retailer_id, str_login_type, str_user_id;
	
	
	/**
	 * The font and the ProgressDialog are built once here and reused for every row and every
	 * request, instead of being created per getView call.
	 */
	public CouponsAdapter(Context c, ArrayList<HashMap<String, String>> arrCouponsItem) {
		this.context = c;
		this.data = arrCouponsItem;
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tf_regular = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Thin.ttf");
		myPreferences = c.getSharedPreferences(USER, Context.MODE_PRIVATE);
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
		// Returns the position itself rather than the row's map, so a caller that wants the coupon
		// data must index the list directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled view is passed in; the holder kept in the view's
		// tag spares repeated findViewById lookups when a row is reused.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.coupons_item, null);

			holder = new ViewHolder();
			
			holder.iv_coupoun_image = (ImageView) convertView.findViewById(R.id.iv_coupoun_image);
			holder.tv_featured_title = (TextView) convertView.findViewById(R.id.tv_featured_title);
			holder.tv_cashback = (TextView) convertView.findViewById(R.id.tv_cashback);
			holder.btn_shop_now = (Button) convertView.findViewById(R.id.btn_shop_now);
			holder.btn_copy_code = (Button) convertView.findViewById(R.id.btn_copy_code);
			holder.btn_see_all_coupons = (Button) convertView.findViewById(R.id.btn_see_all_coupons);
			

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		
		Picasso.with(context).load(data.get(position).get("img_path"))
		.noFade().fit().into(holder.iv_coupoun_image);
		
		holder.tv_featured_title.setText(data.get(position).get(
				"coupon_description"));
		
		// A value containing a percent sign is shown as-is, e.g. "10%" becomes "Plus 10% Extra
		// Cash"; any other value is treated as an amount, e.g. "50" becomes "Plus Rs 50 Extra
		// Cash".
		String cash_back = data.get(position).get("cashback");
		if (cash_back.contains("%")) {
			cash_back = "Plus " + cash_back + " Extra Cash";
		} else {
			cash_back = "Plus Rs " + cash_back + " Extra Cash";
		}
		holder.tv_cashback.setText(cash_back);
		
		holder.tv_featured_title.setTypeface(tf_regular);
		holder.tv_cashback.setTypeface(tf_regular);
		holder.btn_copy_code.setTypeface(tf_regular);
		holder.btn_shop_now.setTypeface(tf_regular);
		holder.btn_see_all_coupons.setTypeface(tf_regular);
		
		// Listeners are reattached on every call because a recycled row would otherwise keep
		// handlers bound to the position it showed before.
		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, StoreDetailsActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				i.putExtra("page", 3);
				i.putExtra("retailer_id", data.get(position).get("retailer_id"));
				context.startActivity(i);
			}
		});
		
		// Both buttons' visibility is set in each branch so a recycled row never keeps another
		// coupon's state; only the exact text "NO COUPON", after trimming, shows the shop button
		// instead of the copy button.
		String strCode = data.get(position).get("coupon_code");
		if (strCode.trim().equals("NO COUPON")) {
			holder.btn_shop_now.setVisibility(View.VISIBLE);
			holder.btn_copy_code.setVisibility(View.GONE);
		} else {
			holder.btn_copy_code.setVisibility(View.VISIBLE);
			holder.btn_shop_now.setVisibility(View.GONE);
		}

		holder.btn_shop_now.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A missing "login" preference defaults to "0", which counts as not logged in and
				// opens the e-mail dialog.
				String strLogin = myPreferences.getString("login", "0");
				if (strLogin.trim().equals("0")) {
					final Dialog dialog = new Dialog(context);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.custom_dialog);
					dialog.setTitle("Show Now");

					tv_custom_info_3 = (TextView) dialog.findViewById(R.id.tv_custom_info_3);
					final EditText edt_email = (EditText) dialog
							.findViewById(R.id.edt_email);
					Button btn_submit = (Button) dialog
							.findViewById(R.id.btn_submit);
					ImageView iv_close = (ImageView) dialog
							.findViewById(R.id.iv_close);
					

					btn_submit.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							String strEmail = edt_email.getText().toString()
									.replace(" ", "");
							if (strEmail.equals("")) {
								Toast.makeText(context, "Please enter e-mail",
										Toast.LENGTH_SHORT).show();
							} else if (!emailValidator(strEmail)) {
								Toast.makeText(context, "Invalid email address",
										Toast.LENGTH_SHORT).show();
							} else {
								// A typed e-mail is sent with an empty login type and an empty
								// customer id.
								smartLogin(strEmail, data.get(position).get("retailer_id"), "", "");
								dialog.dismiss();
							}
						}
					});

					iv_close.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					
					// This option skips the e-mail: it sends the login type "thanks" with no
					// e-mail and no id.
					tv_custom_info_3.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							smartLogin("", data.get(position).get("retailer_id"), "thanks", "");
							dialog.dismiss();
						}
					});

					dialog.show();
				} else {
					// Logged-in users skip the dialog; the saved id goes out as cust_id with the
					// login type "no".
					String str_user_id = myPreferences.getString("str_user_id", "");
					smartLogin( "", data.get(position).get("retailer_id"), "no", str_user_id);
				}
			}
		});

		holder.btn_copy_code.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Below Honeycomb only the older text ClipboardManager exists; newer releases take
				// a ClipData labelled coupon_code.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
							.getSystemService(context.CLIPBOARD_SERVICE);
					clipboard.setText(data.get(position).get("coupon_code"));
				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
							.getSystemService(context.CLIPBOARD_SERVICE);
					android.content.ClipData clip = android.content.ClipData
							.newPlainText("coupon_code",
									data.get(position).get("coupon_code"));
					clipboard.setPrimaryClip(clip);
				}
				
				// The code is copied before the login check, so it is already on the clipboard
				// even if the user then closes the dialog.
				String strLogin = myPreferences.getString("login", "0");
				if (strLogin.trim().equals("0")) {
					final Dialog dialog = new Dialog(context);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.custom_dialog);
					dialog.setTitle("Show Now");

					tv_custom_info_3 = (TextView) dialog.findViewById(R.id.tv_custom_info_3);
					final EditText edt_email = (EditText) dialog
							.findViewById(R.id.edt_email);
					Button btn_submit = (Button) dialog
							.findViewById(R.id.btn_submit);
					ImageView iv_close = (ImageView) dialog
							.findViewById(R.id.iv_close);

					btn_submit.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							String strEmail = edt_email.getText().toString()
									.replace(" ", "");
							if (strEmail.equals("")) {
								Toast.makeText(context, "Please enter e-mail",
										Toast.LENGTH_SHORT).show();
							} else if (!emailValidator(strEmail)) {
								Toast.makeText(context, "Invalid email address",
										Toast.LENGTH_SHORT).show();
							} else {
								smartLogin(strEmail, data.get(position).get("retailer_id"), "", "");
								dialog.dismiss();
							}
						}
					});

					iv_close.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					
					tv_custom_info_3.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							smartLogin("", data.get(position).get("retailer_id"), "thanks", "");
							dialog.dismiss();
						}
					});

						dialog.show();
				
				} else {
					String str_user_id = myPreferences.getString("str_user_id", "");
					smartLogin("", data.get(position).get("retailer_id"), "no", str_user_id);
				}
			}
		});

		holder.btn_see_all_coupons.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i_deals = new Intent(context, StoreDealsActivity.class);
				i_deals.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// page is put as the String "3" here, so the receiving screen must read it with
				// getStringExtra, while the row click passes page as an int.
				i_deals.putExtra("page", "3");
				i_deals.putExtra("retailer_id",
						data.get(position).get("retailer_id"));
				i_deals.putExtra("title", data.get(position).get("title"));
				context.startActivity(i_deals);
			}
		});

		return convertView;
	}

	private class ViewHolder {
		TextView tv_featured_title, tv_cashback;
		ImageView iv_coupoun_image;
		Button btn_shop_now, btn_copy_code, btn_see_all_coupons;

	}
	
	/**
	 * Posts email, retailer_id, login_type and cust_id as form parameters without blocking; the
	 * reply is handled only in the callbacks below, which run after this method has returned.
	 */
	public void smartLogin(String strEmail, String strRetailerId, String strType, String strUserId) {
		str_email = strEmail;
		str_retailer_id = strRetailerId;
		str_login_type = strType;
		str_user_id = strUserId;

		AsyncHttpClient client = new AsyncHttpClient();

		RequestParams params = new RequestParams();
		params.put("email", str_email);
		params.put("retailer_id", str_retailer_id);
		params.put("login_type", str_login_type);
		params.put("cust_id", str_user_id);

		// The one ProgressDialog built in the constructor is reused for every request. Both
		// callbacks dismiss it, which lets it be shown again and frees its window.
		dialog.show();
		client.post(smart_url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				dialog.dismiss();

				ArrayList<HashMap<String, String>> getCategoryItem;
				getCategoryItem = new ArrayList<HashMap<String, String>>();
				JSONObject jObj;

				try {
					jObj = new JSONObject(response);

					HashMap<String, String> hMap = new HashMap<String, String>();
					// optString yields an empty string for a missing key, so a reply without
					// click_number ends in the retry toast below rather than throwing.
					String tracking_link = jObj.optString("tracking_link");
					String click_number = jObj.optString("click_number");

					hMap.put("tracking_link", tracking_link);
					hMap.put("click_number", click_number);

					getCategoryItem.add(hMap);
				} catch (JSONException ex) {
					Toast.makeText(context, "Please try again", Toast.LENGTH_SHORT).show();
				}

				// A body that is not a JSON object, or an empty click_number, asks the user to retry.
				if (getCategoryItem.size() > 0) {
					if (!getCategoryItem.get(0).get("click_number").equals("")) {
						String strurl = getCategoryItem.get(0).get(
								"tracking_link");
						// The tracking link is offered through a chooser titled "Open with", so
						// the user picks which app opens it.
						Uri uri = Uri.parse(strurl);
						Intent chooser = Intent.createChooser(new Intent(
								Intent.ACTION_VIEW, uri), "Open with");
						context.startActivity(chooser);
					} else {
						Toast.makeText(context, "Please try again",
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable error, String content) {
				dialog.dismiss();
				// Only 404 and 500 get their own messages; every other status, including a failure
				// with no HTTP response at all, shows the connectivity message.
				if (statusCode == 404) {
					Toast.makeText(context,
							"Requested resource not found", Toast.LENGTH_LONG)
							.show();
				} else if (statusCode == 500) {
					Toast.makeText(context,
							"Something went wrong at server end",
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							context,
							"Unexpected Error occcured! [Most common Error: Device might not be connected to Internet]",
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	public static boolean emailValidator(final String mailAddress)
	{
        Pattern pattern;
        Matcher matcher;
        final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(mailAddress);
        return matcher.matches();
	}
}
