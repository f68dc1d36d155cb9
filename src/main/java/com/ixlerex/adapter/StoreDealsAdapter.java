/*
 * Binds a list of deal rows, each a map of strings, to list item views and turns taps into a
 * "smart login" request that opens a retailer's tracking link. A row with an empty image URL shows
 * a coupon description with either a shop button or a copy-code button; any other row shows only
 * the image, loaded with Picasso. Every tap on the image or either button reads the stored "login"
 * preference at click time: "0" opens an email dialog with a "thanks" shortcut, otherwise the
 * stored user id is sent. All paths end in smartLogin, which posts the request behind a shared
 * progress dialog and opens the returned link through an app chooser. The context, preferences,
 * clipboard and progress dialog are created once in the constructor and shared by every row and
 * callback.
 */
package com.ixlerex.adapter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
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

public class StoreDealsAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private Context context;
	/**
	 * The constructor replaces this with the caller's list reference. Every row must carry
	 * image_URL, coupon_description, coupon_code and retailer_id; a row without image_URL makes
	 * getView throw on the equals call.
	 */
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	/**
	 * One progress dialog serves every smartLogin call. It is not cancelable, so the user waits
	 * until onSuccess or onFailure dismisses it.
	 */
	private ProgressDialog dialog;
	private Typeface tf_regular;
	private ClipboardManager clipboard;
	/**
	 * USER names the preferences file. The str_ fields hold the arguments of the latest smartLogin
	 * call and are overwritten on each call.
	 */
	private String USER = "user_pref", str_email, str_retailer_id, str_login_type, str_user_id;
	private SharedPreferences myPreferences;
	/**
	 * Reassigned each time a login dialog is built, so it always points at the most recently
	 * created dialog's view.
	 */
	private TextView tv_custom_info_3;
	private String smart_url = "https://www.shop.example/api/index.php?action=smartlogin";
	

	public StoreDealsAdapter(Context c, ArrayList<HashMap<String, String>> arrStoreItems) {
		context = c;
		data = arrStoreItems;
		inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// font path
		tf_regular = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Thin.ttf");
		// Only read inside click handlers, so a change to "login" takes effect on the next tap
		// without rebinding rows.
		myPreferences = context.getSharedPreferences(USER, Context.MODE_PRIVATE);
		// get a reference to the clipboard
		clipboard = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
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
		// Returns the index, not the row map; callers needing row data must index the list
		// themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Posts the smart login request for a retailer and opens the returned
	 * tracking link
	 * */
	
	public void smartLogin(String strEmail, String strRetailerId, String strType, String strUserId) {
		
		str_email = strEmail;
		str_retailer_id = strRetailerId;
		str_login_type = strType;
		str_user_id = strUserId;
				
		// The post is asynchronous: the method returns at once, and the handler below runs when
		// the reply or error arrives.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// Add params into RequestParams
		params.put("email", str_email);
		params.put("retailer_id", str_retailer_id);
		params.put("login_type", str_login_type);
		params.put("cust_id", str_user_id);
		// Shown before posting so the blocking dialog covers the whole request; both callbacks
		// dismiss it first.
		dialog.show();
		client.post(smart_url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				dialog.dismiss();
				// Holds at most one map. It stays empty when the reply is not JSON, so after the
				// toast the block below is skipped.
				ArrayList<HashMap<String, String>> getCategoryItem = new ArrayList<HashMap<String, String>>();

				try {
					JSONObject jObj = new JSONObject(response);
					HashMap<String, String> hMap = new HashMap<String, String>();
					// optString yields an empty string for a missing key, which is how an absent
					// click_number reaches the else branch.
					String tracking_link = jObj.optString("tracking_link");
					String click_number = jObj.optString("click_number");
					hMap.put("tracking_link", tracking_link);
					hMap.put("click_number", click_number);
					getCategoryItem.add(hMap);
				} catch (JSONException e) {
					Toast.makeText(context, "Please try again", Toast.LENGTH_SHORT).show();
				}

				if (getCategoryItem.size() > 0) {
					// A non-empty click_number is the only success test; tracking_link itself is
					// not checked. For example, a reply with click_number "17" opens the chooser,
					// while one with only tracking_link shows the retry toast.
					if (!"".equals(getCategoryItem.get(0).get("click_number"))) {
						String strurl = getCategoryItem.get(0).get("tracking_link");
						
						Uri uri = Uri.parse(strurl);
						// The chooser lets the user pick which app opens the link instead of using
						// a default handler.
						Intent chooser = Intent.createChooser(
								new Intent(Intent.ACTION_VIEW, uri), "Open with");
						context.startActivity(chooser);
					} else {
						Toast.makeText(
								context,
								"Please try again",
								Toast.LENGTH_SHORT).show();
					}
				}

			}

			@Override
			public void onFailure(int statusCode, Throwable error, String content) {
				dialog.dismiss();
				// Only 404 and 500 get specific messages; any other status code gets the generic
				// connectivity message.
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// Views are recycled: a holder is built once per inflated view and stored in its tag.
		// Because of this, each branch below sets the visibility of all five views, or a reused
		// view would keep another row's layout.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.store_deals_item, null);
			holder = new ViewHolder();
			holder.tv_desc = (TextView) convertView
					.findViewById(R.id.tv_desc);
			holder.tv_deals_hint = (TextView) convertView
					.findViewById(R.id.tv_deals_hint);
			holder.btn_shop_now = (Button) convertView
					.findViewById(R.id.btn_shop_now);
			holder.btn_copy_code = (Button) convertView
					.findViewById(R.id.btn_copy_code);
			holder.iv_deal_img = (ImageView) convertView
					.findViewById(R.id.iv_deal_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String deal_img_url = data.get(position).get("image_URL");

		// An empty image URL marks a text coupon row; any other value marks an image-only row.
		if (deal_img_url.equals("")) {
			// Setting the data in Layout
			holder.tv_desc.setVisibility(View.VISIBLE);
			holder.tv_deals_hint.setVisibility(View.VISIBLE);
			holder.btn_shop_now.setVisibility(View.VISIBLE);
			holder.btn_copy_code.setVisibility(View.VISIBLE);
			holder.iv_deal_img.setVisibility(View.GONE);
			
			holder.tv_desc.setText(data.get(position).get("coupon_description"));
			String strCode = data.get(position).get("coupon_code");
			
			// After trimming, the exact text "NO COUPON" selects the shop button; any other code
			// shows the copy button instead. For example, " NO COUPON " matches, but "no coupon"
			// does not.
			if (strCode.trim().equals("NO COUPON")) {
				holder.tv_deals_hint.setText("No Coupon Required for this offer");
				holder.btn_shop_now.setVisibility(View.VISIBLE);
				holder.btn_copy_code.setVisibility(View.GONE);
			} else {
				holder.tv_deals_hint.setText("Tap to copy coupon code to clipboard");
				holder.btn_copy_code.setVisibility(View.VISIBLE);
				holder.btn_shop_now.setVisibility(View.GONE);
			}

			// Setting the custom font
			holder.tv_desc.setTypeface(tf_regular);
			holder.tv_deals_hint.setTypeface(tf_regular);
			holder.btn_shop_now.setTypeface(tf_regular);
			holder.btn_copy_code.setTypeface(tf_regular);
		} else {
			holder.tv_desc.setVisibility(View.GONE);
			holder.tv_deals_hint.setVisibility(View.GONE);
			holder.btn_shop_now.setVisibility(View.GONE);
			holder.btn_copy_code.setVisibility(View.GONE);
			holder.iv_deal_img.setVisibility(View.VISIBLE);
			
			// The placeholder shows until the download finishes, and fit scales the image to the
			// view's measured size.
			Picasso.with(context)
			.load(deal_img_url)
			.placeholder(R.drawable.card_no_border)
			.noFade()
			.fit()
			.into(holder.iv_deal_img);
			
			// This listener is only attached on image rows. A recycled view later used for a text
			// row keeps it, but the image is hidden there.
			holder.iv_deal_img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A missing "login" entry defaults to "0", so it counts as not logged in.
					String strLogin = myPreferences.getString("login", "0");
					if (strLogin.trim().equals("0")) {
						// This local dialog shadows the progress dialog field; it is the email
						// prompt, separate from the loading indicator.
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
						btn_submit.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								String strEmail = edt_email.getText()
										.toString().replace(" ", "");
								if (strEmail.equals("")) {
									Toast.makeText(context,
											"Please enter e-mail",
											Toast.LENGTH_SHORT).show();
								} else if (emailValidator(strEmail) == false) {
									Toast.makeText(context,
											"Invalid email address",
											Toast.LENGTH_SHORT).show();
								} else {
									// The email path sends an empty login type and customer id.
									// The prompt closes at once while the request continues behind
									// the progress dialog.
									smartLogin(strEmail, data.get(position).get("retailer_id"), "", "");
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
								// The "thanks" path sends no email and no customer id, only the
								// retailer id.
								smartLogin("", data.get(position).get("retailer_id"), "thanks", "");
								dialog.dismiss();
							}
						});
						dialog.show();
					} else {
						String str_user_id = myPreferences.getString(
								"str_user_id", "");
						// Logged-in users skip the dialog and send login type "no" with the stored
						// user id, or an empty string if none is stored.
						smartLogin("", data.get(position).get("retailer_id"), "no", str_user_id);
					}
				}
			});
		
		}
		// Attached on every row, including image rows where this button is hidden.
		holder.btn_shop_now.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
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
					btn_submit.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String strEmail = edt_email.getText()
									.toString().replace(" ", "");
							if (strEmail.equals("")) {
								Toast.makeText(context,
										"Please enter e-mail",
										Toast.LENGTH_SHORT).show();
							} else if (emailValidator(strEmail) == false) {
								Toast.makeText(context,
										"Invalid email address",
										Toast.LENGTH_SHORT).show();
							} else {
								smartLogin(strEmail, data.get(position).get("retailer_id"), "", "");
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
							smartLogin("", data.get(position).get("retailer_id"), "thanks", "");
							dialog.dismiss();
						}
					});
					dialog.show();
					
				} else {
					String str_user_id = myPreferences.getString(
							"str_user_id", "");
					smartLogin("", data.get(position).get("retailer_id"), "no", str_user_id);
				}
			}
		});

		// The coupon code is copied before the login flow runs, so it is already on the clipboard
		// when the tracking link opens.
		holder.btn_copy_code.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// check sdk version and use the appropriate method
				if (Build.VERSION.SDK_INT < 11) {
					// use the old one that was deprecated, but is still
					// backward compatible
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
							.getSystemService(Context.CLIPBOARD_SERVICE);
					// set the coupon code as the clipped text
					clipboard.setText(data.get(position).get("coupon_code"));
				} else {// use the new one
						// get the ClipboardManager
					ClipboardManager clipboard = (ClipboardManager) context
							.getSystemService(Context.CLIPBOARD_SERVICE);
					// put the coupon code on the clipboard as plain text

					ClipData clip = ClipData.newPlainText("coupon_code",
							data.get(position).get("coupon_code"));
					clipboard.setPrimaryClip(clip);
				}

				// This is the same three-way login flow as the image and shop listeners, differing
				// only in the earlier copy step.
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
					btn_submit.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String strEmail = edt_email.getText()
									.toString().replace(" ", "");
							if (strEmail.equals("")) {
								Toast.makeText(context,
										"Please enter e-mail",
										Toast.LENGTH_SHORT).show();
							} else if (emailValidator(strEmail) == false) {
								Toast.makeText(context,
										"Invalid email address",
										Toast.LENGTH_SHORT).show();
							} else {
								smartLogin(strEmail, data.get(position).get("retailer_id"), "", "");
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
							smartLogin("", data.get(position).get("retailer_id"), "thanks", "");
							dialog.dismiss();
						}
					});
					dialog.show();
				} else {
					String str_user_id = myPreferences.getString(
							"str_user_id", "");
					smartLogin("", data.get(position).get("retailer_id"), "no", str_user_id);
				}
				

			}
		});

		return convertView;
	}

	/** this method validates the email address **/
	public static boolean emailValidator(String mailAddress) {
		Pattern pattern;
		Matcher matcher;
		final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

		pattern = Pattern.compile(EMAIL_PATTERN);
		matcher = pattern.matcher(mailAddress);
		return matcher.matches();
	}
	
	/**
	 * Caches the five child views of an inflated item, so recycled rows skip repeated findViewById
	 * lookups.
	 */
	private class ViewHolder {

		TextView tv_desc, tv_deals_hint;
		Button btn_shop_now, btn_copy_code;
		ImageView iv_deal_img;

	}
}
