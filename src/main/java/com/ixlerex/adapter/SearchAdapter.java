/*
 * Binds search results to rows inflated from search_list_item and turns a shop-now tap into a
 * tracked retailer link. A row tap opens StoreDetailsActivity on page 0 for that row's retailer.
 * The shop-now button checks the "login" preference: when it reads "0" a dialog asks for an e-mail
 * or offers a "thanks" path, otherwise the stored user id is sent. Each path ends in smartLogin,
 * which posts to the server behind one shared progress dialog and, when the reply carries a
 * non-empty click_number, offers its tracking_link through an app chooser.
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private ProgressDialog dialog;
	/**
	 * Endpoint that every smartLogin call posts to.
	 */
	private String smart_url = "https://www.cashback-store.example/api/index.php?action=smartlogin";
	private Typeface tf_regular;
	private Context context;
	/**
	 * Overwritten by each smartLogin call, so they hold only the most recent request's values.
	 */
	private String str_email, str_retailer_id, str_login_type, str_user_id;
	private SharedPreferences myPreferences;
	/**
	 * Name of the preference file holding the "login" flag and the "str_user_id" value read by the
	 * shop-now handler.
	 */
	private String USER = "user_pref";
	/**
	 * Rebound each time a login dialog is built, so it always refers to the newest dialog's info
	 * text.
	 */
	private TextView tv_custom_info_3;
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

	public SearchAdapter(Context c,
			ArrayList<HashMap<String, String>> arrSearchItem) {

		context = c;
		data = arrSearchItem;
		inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		tf_regular = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Thin.ttf");

		// Preferences are read inside the click handler rather than here, so a login saved after
		// construction still takes effect.
		myPreferences = context.getSharedPreferences(USER, Context.MODE_PRIVATE);

		// Progress Dialog

		dialog = new ProgressDialog(context);
		dialog.setMessage("Loading...");
		// Not cancelable, so the user cannot dismiss it; only the response handlers of smartLogin
		// close it.
		dialog.setCancelable(false);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Posts the four values as form parameters and reacts asynchronously; callers pass empty
	 * strings for fields that do not apply, such as cust_id on the e-mail path.
	 */
	public void smartLogin(String strEmail, String strRetailerId,
			String strType, String strUserId) {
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

		// Shown before the post; onSuccess and onFailure both dismiss it.
		dialog.show();

		client.post(smart_url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {

				// Dismissed first so the spinner closes whether or not the body parses.
				dialog.dismiss();

				ArrayList<HashMap<String, String>> getCategoryItem = new ArrayList<HashMap<String, String>>();

				try {

					// Convert to JSON object

					JSONObject jObj = new JSONObject(response);

					// Convert to Hash Map Object

					HashMap<String, String> hMap = new HashMap<String, String>();

					// optString yields an empty string for a missing key, which sends the reply to
					// the "Please try again" branch below.
					String tracking_link = jObj.optString("tracking_link");

					String click_number = jObj.optString("click_number");

					hMap.put("tracking_link", tracking_link);

					hMap.put("click_number", click_number);

					// Add HashMap object to Arraylist Object
					getCategoryItem.add(hMap);

				} catch (JSONException e) {
					// On a parse failure the list stays empty, so the size check below is skipped
					// and this toast is the only feedback.
					Toast.makeText(context, "Please try again", Toast.LENGTH_SHORT).show();
				}

				// The list holds at most one map, built from a single JSON object.
				if (getCategoryItem.size() > 0) {
					// A reply such as {"tracking_link":"...","click_number":"7"} opens the link;
					// an empty or absent click_number shows a toast instead.
					if (!"".equals(getCategoryItem.get(0).get("click_number"))) {

						String strurl = getCategoryItem.get(0).get(
								"tracking_link");

						Uri uri = Uri.parse(strurl);

						Intent intent = new Intent(Intent.ACTION_VIEW, uri);

						// Wrapping the view intent in a chooser lets the user pick which installed
						// app opens the tracking link.
						Intent chooser = Intent.createChooser(intent,
								"Open with");

						context.startActivity(chooser);

					} else
						Toast.makeText(context, "Please try again",
								Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable error, String content) {

				dialog.dismiss();

				// Only 404 and 500 get dedicated messages; every other status, including network
				// failures, falls to the generic message.
				if (statusCode == 404) {
					Toast.makeText(context, "Requested resource not found",
							Toast.LENGTH_LONG).show();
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

	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.search_list_item, null);

			holder = new ViewHolder();

			holder.iv_image = (ImageView) convertView
					.findViewById(R.id.iv_image);

			holder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_title);

			holder.tv_cash_back = (TextView) convertView
					.findViewById(R.id.tv_cash_back);

			holder.btn_shop_now = (Button) convertView
					.findViewById(R.id.btn_shop_now);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Picasso.with(context).load(data.get(position).get("img_path")).noFade()
				.fit().into(holder.iv_image);

		String cash_back = data.get(position).get("cash_back");

		// "5%" becomes "UPTO 5% CASHBACK" and "100" becomes "UPTO Rs 100 CASHBACK".
		if (cash_back.contains("%")) {
			cash_back = "UPTO " + cash_back + " CASHBACK";
		} else {
			cash_back = "UPTO Rs " + cash_back + " CASHBACK";
		}

		holder.tv_cash_back.setText(cash_back);

		holder.tv_title.setText(data.get(position).get("title"));

		holder.tv_cash_back.setTypeface(tf_regular);

		holder.tv_title.setTypeface(tf_regular);

		// A new listener on the whole row each bind keeps position in step with recycling.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(context, StoreDetailsActivity.class);
				// setFlags replaces any flags already on the intent rather than adding to them.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				i.putExtra("page", 0);
				i.putExtra("retailer_id", data.get(position).get("retailer_id"));
				context.startActivity(i);
			}
		});

		holder.btn_shop_now.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A missing key defaults to "0", so a user who has never logged in gets the e-mail
				// dialog.
				String strLogin = myPreferences.getString("login", "0");

				if (strLogin.trim().equals("0")) {
					// This local Dialog shadows the progress dialog field; the listeners below
					// dismiss this login dialog, not the spinner.
					final Dialog dialog = new Dialog(context);

					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.custom_dialog);
					dialog.setTitle("Show Now");

					tv_custom_info_3 = (TextView) dialog
							.findViewById(R.id.tv_custom_info_3);

					final EditText edt_email = (EditText) dialog
							.findViewById(R.id.edt_email);

					Button btn_submit = (Button) dialog
							.findViewById(R.id.btn_submit);

					ImageView iv_close = (ImageView) dialog
							.findViewById(R.id.iv_close);

					btn_submit.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							String strEmail = edt_email.getText().toString()
									.replace(" ", "");

							if (strEmail.equals("")) {
								Toast.makeText(context,
										"Please enter e-mail",
										Toast.LENGTH_SHORT).show();
							} else if (emailValidator(strEmail) != true) {
								Toast.makeText(context,
										"Invalid email address",
										Toast.LENGTH_SHORT).show();
							} else {
								// The e-mail path sends empty login_type and cust_id, and the
								// dialog closes at once while the request runs behind the progress
								// dialog.
								smartLogin(strEmail,
										data.get(position).get("retailer_id"),
										"", "");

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

							// The "thanks" path sends no e-mail or user id, only the retailer and
							// the login type.
							smartLogin("", data.get(position)
									.get("retailer_id"), "thanks", "");
							dialog.dismiss();
						}
					});

					dialog.show();
				} else {

					// This local shadows the field of the same name; an absent preference sends an
					// empty cust_id.
					String str_user_id = myPreferences.getString(
							"str_user_id", "");

					smartLogin("", data.get(position).get("retailer_id"), "no",
							str_user_id);
				}
			}
		});

		return convertView;
	}

	public static boolean emailValidator(final String mailAddress) {

		Pattern pattern = Pattern
				.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

		Matcher matcher = pattern.matcher(mailAddress);
		return matcher.matches();

	}

	private class ViewHolder {

		ImageView iv_image;

		TextView tv_title, tv_cash_back;

		Button btn_shop_now;
	}
}
