/*
 * Shows a list of hot-deal offers and sends the user to an offer's tracking link. Once the
 * activity exists, the fragment checks connectivity and either runs getAllFeaturedOffers or shows
 * a settings prompt. That task fetches a JSON array from the deals endpoint, or reads DBAdapter
 * rows when strLocal is not "0", turns each entry into a string map, binds the maps to
 * TopOffersAdapter and writes network results back through DBAdapter. Each row's button runs
 * SmartLoginDeals with an email, offer id and login type chosen from the "login" preference, and
 * that task opens the returned link in a chooser.
 */
package com.ixlerex.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlerex.JSONParser;
import com.ixlerex.R;
import com.ixlerex.ZoomActivity;
import com.ixlerex.adapter.DBAdapter;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopOffersFragment extends Fragment {

	private static final String ARG_POSITION = "position";
	private int position;
	private ConnectivityManager cm;
	private String url = "https://www.host.example/api/index.php?action=fetchHotDeals";
	/**
	 * Chooses the data source for getAllFeaturedOffers: "0" after trimming means fetch from the
	 * network and cache the result; any other value means read the cached rows from DBAdapter
	 * instead.
	 */
	private String strLocal = "0";
	private DBAdapter dbadapter;
	private String smart_deals_url = "https://www.host.example/api/index.php?action=smartlogindeals";
	/**
	 * Progress dialog of the latest SmartLoginDeals run; onPreExecute replaces it and
	 * onPostExecute dismisses whatever the field holds at that moment.
	 */
	private ProgressDialog dialog;
	private ListView lv_top_offers;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.top_offers_fragment, container, false);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The findViewById call below relies on getView(), which returns the layout built by
		// onCreateView; that method has already returned by the time onActivityCreated runs.
		cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

		lv_top_offers = (ListView) getView().findViewById(R.id.lv_top_offers);
		
		// If DBAdapter cannot be opened, dbadapter stays null; the network path still fills the
		// list, and the resulting NullPointerException from caching is caught in onPostExecute.
		try {
			dbadapter = new DBAdapter(getActivity());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// All three checks must pass, so a network that exists but is not yet connected counts as
		// offline and brings up the settings prompt instead of starting the load.
		if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
			new getAllFeaturedOffers().execute();
		} else {
			showAlert();
		}
	
	}

	/**
	 * Asks the server for one offer's tracking link for one user and opens it. The params passed
	 * to execute() are never read; all inputs come from the constructor, and callers pass empty
	 * strings for values they lack, such as the email and customer id on the "thanks" path.
	 */
	public class SmartLoginDeals extends AsyncTask<ArrayList<HashMap<String, String>>, Void, ArrayList<HashMap<String, String>>> {
		String str_email, str_offer_id, str_login_type, str_user_id;

		public SmartLoginDeals(String strEmail, String strOfferId, String strLoginType, String strUserId) {
			str_email = strEmail;
			str_offer_id = strOfferId;
			str_login_type = strLoginType;
			str_user_id = strUserId;
		}

		/**
		 * Non-cancellable, so the spinner stays up until onPostExecute dismisses it.
		 */
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(ArrayList<HashMap<String, String>>... params) {
			ArrayList<HashMap<String, String>> getCategoryItem = new ArrayList<HashMap<String, String>>();
			try {
				JSONParser myJson = new JSONParser();
				String strJson = myJson.getJSONFromUrl(smart_deals_url + "&email=" + Uri.encode(str_email) + "&offer_id=" + Uri.encode(str_offer_id) + "&login_type=" + Uri.encode(str_login_type) + "&cust_id=" + Uri.encode(str_user_id));
				// A response that is not a JSON object throws JSONException before the add,
				// leaving the list empty, so onPostExecute only dismisses the spinner.
				JSONObject jObj = new JSONObject(strJson);
				HashMap<String, String> hMap = new HashMap<String, String>();
				String tracking_link = jObj.optString("tracking_link");
				String click_number = jObj.optString("click_number");
				hMap.put("tracking_link", tracking_link);
				hMap.put("click_number", click_number);
				getCategoryItem.add(hMap);
			} catch (JSONException e) {

			}
			return getCategoryItem;
		}

		protected void onPostExecute(final ArrayList<HashMap<String, String>> arrLink) {
			dialog.dismiss();
			// A screen that the user has left opens nothing.
			if (isAdded() && arrLink.size() > 0) {

				// optString returns "" for a missing key, so a response without click_number shows
				// the retry toast instead of opening tracking_link.
				if (!"".equals(arrLink.get(0).get("click_number"))) {
					String strurl = arrLink.get(0).get("tracking_link");
					Uri uri = Uri.parse(strurl);
					// Wrapping the view intent in a chooser lets the user pick which installed app
					// opens the link each time.
					Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), "Open with");
					startActivity(chooser);
				} else {
					Toast.makeText(getActivity(), "Please try again", Toast.LENGTH_SHORT).show();
				}

			}
		}

	}

	/**
	 * Binds each offer map to an offers_item row and wires its image and button clicks. Each map
	 * must carry img_path, cash_back, store_price, our_price, title, diff and offer_url_id, the
	 * keys that getAllFeaturedOffers writes.
	 */
	protected class TopOffersAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		private Context context;
		private Typeface tf_regular, tf_light;
		private String USER = "user_pref";
		private SharedPreferences myPreferences;
		private Editor editor;

		public TopOffersAdapter(Context c, ArrayList<HashMap<String, String>> arrTopOffers) {
			context = c;
			data = arrTopOffers;
			inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The fonts are loaded once per adapter rather than once per row; getView applies only
			// tf_regular.
			tf_regular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Thin.ttf");
			tf_light = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
			// Reading through getActivity() means the fragment must be attached when the adapter
			// is built; the "login" value in these preferences decides, at click time, whether the
			// email dialog appears.
			myPreferences = getActivity().getSharedPreferences(USER, Context.MODE_PRIVATE);
			editor = getActivity().getSharedPreferences(USER, Context.MODE_PRIVATE).edit();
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

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			// Rows are recycled: a new row is inflated and its views are looked up once, then the
			// holder kept in the tag is reused, so every field below must be set on each call or a
			// recycled row would show an older offer's values.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.offers_item, null);
				holder = new ViewHolder();
				holder.iv_featured_image = (ImageView) convertView.findViewById(R.id.iv_featured_image);
				holder.tv_cash_back = (TextView) convertView.findViewById(R.id.tv_cash_back);
				holder.tv_store_price = (TextView) convertView.findViewById(R.id.tv_store_price);
				holder.tv_our_price = (TextView) convertView.findViewById(R.id.tv_our_price);
				holder.tv_network = (TextView) convertView.findViewById(R.id.tv_network);
				holder.tv_diff = (TextView) convertView.findViewById(R.id.tv_diff);
				holder.tv_cash_back_label = (TextView) convertView.findViewById(R.id.tv_cash_back_label);
				holder.btn_show_now = (Button) convertView.findViewById(R.id.btn_show_now);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Any exception while binding, such as a null img_path or diff, is swallowed, and the
			// remaining fields of that row are not updated.
			try {
				String strpath = data.get(position).get("img_path");

				// An img_path containing "http" is loaded from the web; any other value, such as
				// "deal.png", is read from getex/deal.png under external storage.
				if (strpath.contains("http")) {
					Picasso.with(context).load(data.get(position).get("img_path")).noFade().fit().into(holder.iv_featured_image);
				} else {
					Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/getex/" + strpath));
					Picasso.with(context).load(uri).noFade().fit().into(holder.iv_featured_image);
				}

				holder.tv_store_price.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
				holder.tv_cash_back.setText("UPTO " + data.get(position).get("cash_back"));
				holder.tv_store_price.setText("Rs " + data.get(position).get("store_price"));
				holder.tv_our_price.setText("Rs " + data.get(position).get("our_price"));
				holder.tv_network.setText(data.get(position).get("title"));

				String strDiff;
				// diff holds the number of days left as text: "0" gives the expires-today label,
				// and "3" gives "3 day(s) left".
				if (data.get(position).get("diff").equals("0")) {
					strDiff = "Expire's today";
				} else {
					strDiff = data.get(position).get("diff") + " day(s) left";
				}
				holder.tv_diff.setText(strDiff);
				holder.tv_cash_back.setTypeface(tf_regular);
				holder.tv_cash_back_label.setTypeface(tf_regular);
				holder.tv_store_price.setTypeface(tf_regular);
				holder.tv_our_price.setTypeface(tf_regular);
				holder.tv_network.setTypeface(tf_regular);
				holder.tv_diff.setTypeface(tf_regular);
			} catch (Exception e) {

			}

			// The listeners are reset on every bind, so a recycled row always acts on its current
			// position, which is captured through the final parameter.
			holder.iv_featured_image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					String strpath = data.get(position).get("img_path");
					Intent i = new Intent(context, ZoomActivity.class);
					i.putExtra("strpath", strpath);
					context.startActivity(i);
				}
			});
			holder.btn_show_now.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The flag is read at click time, so a login made elsewhere takes effect
					// without rebuilding the list; any value other than "0" after trimming counts
					// as logged in.
					String strLogin = myPreferences.getString("login", "0");
					if (strLogin.trim().equals("0")) {
						// Inside these listeners, this local dialog shadows the fragment's
						// progress dialog field.
						final Dialog dialog = new Dialog(getActivity());
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.custom_dialog);
						dialog.setTitle("Show Now");
						TextView tv_custom_info_3 = (TextView) dialog.findViewById(R.id.tv_custom_info_3);
						final EditText edt_email = (EditText) dialog.findViewById(R.id.edt_email);
						Button btn_submit = (Button) dialog.findViewById(R.id.btn_submit);
						ImageView iv_close = (ImageView) dialog.findViewById(R.id.iv_close);

						btn_submit.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								String strEmail = edt_email.getText().toString();
								strEmail = strEmail.replace(" ", "");

								if (strEmail.equals("")) {
									Toast.makeText(context, "Please enter e-mail", Toast.LENGTH_SHORT).show();
								} else {
									if (emailValidator(strEmail)) {

										// A typed email is sent with an empty login type and no
										// customer id, and the dialog closes as soon as the
										// request starts.
										new SmartLoginDeals(strEmail, data.get(position).get("offer_url_id"), "", "").execute();
										dialog.dismiss();
									} else {
										Toast.makeText(context, "Invalid email address", Toast.LENGTH_SHORT).show();
									}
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
								// This option sends no email and uses the "thanks" login type, so
								// the request carries only the offer id.
								new SmartLoginDeals("", data.get(position).get("offer_url_id"), "thanks", "").execute();
								dialog.dismiss();

							}
						});
						dialog.show();

					} else {
						// Logged-in users skip the dialog; their stored email and user id are sent
						// with login type "no".
						String strEmail = myPreferences.getString("str_user_email", "");
						String str_user_id = myPreferences.getString("str_user_id", "");
						new SmartLoginDeals(strEmail, data.get(position).get("offer_url_id"), "no", str_user_id).execute();
					}

				}
			});

			return convertView;
		}

		private class ViewHolder {
			ImageView iv_featured_image;
			TextView tv_cash_back, tv_store_price, tv_our_price, tv_network, tv_diff, tv_cash_back_label;
			Button btn_show_now;
		}
	}

	/**
	 * Builds the offer list off the main thread and binds it on the main thread. Both sources
	 * produce maps with the same eight keys, so the adapter treats cached and fetched rows alike.
	 */
	protected class getAllFeaturedOffers extends AsyncTask<ArrayList<String>, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(ArrayList<String>... arg0) {
			ArrayList<HashMap<String, String>> getItem;
			if (!strLocal.trim().equals("0")) {
				ArrayList<HashMap<String, String>> getLocal = new ArrayList<HashMap<String, String>>();

				ArrayList<HashMap<String, String>> getItemLocal = new ArrayList<HashMap<String, String>>();

				getItemLocal = dbadapter.getHotDeals();

				// Copies each cached row into a new map that holds only the eight keys the adapter
				// uses; a key missing from a row is stored as null.
				for (int i = 0; i < getItemLocal.size(); i++) {
					HashMap<String, String> hMap = new HashMap<String, String>();

					String retailer_id = getItemLocal.get(i).get("retailer_id");
					String img_path = getItemLocal.get(i).get("img_path");
					String cash_back = getItemLocal.get(i).get("cash_back");
					String our_price = getItemLocal.get(i).get("our_price");
					String store_price = getItemLocal.get(i).get("store_price");
					String title = getItemLocal.get(i).get("title");
					String diff = getItemLocal.get(i).get("diff");
					String offer_url_id = getItemLocal.get(i).get("offer_url_id");

					hMap.put("retailer_id", retailer_id);
					hMap.put("img_path", img_path);
					hMap.put("cash_back", cash_back);
					hMap.put("our_price", our_price);
					hMap.put("store_price", store_price);
					hMap.put("title", title);
					hMap.put("diff", diff);
					hMap.put("offer_url_id", offer_url_id);

					getLocal.add(hMap);
				}

				getItem = getLocal;
			} else {
				JSONParser myJson = new JSONParser();
				// The returned text must be a JSON array; anything else throws JSONException, and
				// the method returns the entries added before the failure, so none if parsing
				// fails at the start.
				String strJson = myJson.getJSONFromUrl(url);
				getItem = new ArrayList<HashMap<String, String>>();
				try {
					JSONArray jArray = new JSONArray(strJson);

					for (int i = 0; i < jArray.length(); i++) {
						HashMap<String, String> hMap = new HashMap<String, String>();
						JSONObject jObj = jArray.getJSONObject(i);

						// optString turns a missing field into "", so a partial entry still
						// produces a row, for example one with an empty title.
						String retailer_id = jObj.optString("retailer_id");
						String img_path = jObj.optString("img_path");
						String cash_back = jObj.optString("cash_back");
						String our_price = jObj.optString("our_price");
						String store_price = jObj.optString("store_price");
						String title = jObj.optString("title");
						String diff = jObj.optString("diff");
						String offer_url_id = jObj.optString("offer_url_id");

						hMap.put("retailer_id", retailer_id);
						hMap.put("img_path", img_path);
						hMap.put("cash_back", cash_back);
						hMap.put("our_price", our_price);
						hMap.put("store_price", store_price);
						hMap.put("title", title);
						hMap.put("diff", diff);
						hMap.put("offer_url_id", offer_url_id);

						getItem.add(hMap);

					}

				} catch (JSONException e) {

				}
			}
			return getItem;
		}

		protected void onPostExecute(ArrayList<HashMap<String, String>> arrMainItem) {
			// An empty result, from a failed fetch or an empty cache, leaves the ListView as it
			// was.
			if (arrMainItem.size() > 0) {

				try {
					lv_top_offers.setAdapter(new TopOffersAdapter(getActivity(), arrMainItem));
					// Only freshly fetched data is written to the database; rows that were just
					// read from it are not inserted again.
					if (strLocal.trim().equals("0")) {
						dbadapter.insertHotDeals(arrMainItem);
					}

				} catch (NullPointerException e) {
					// A null dbadapter ends here after the list has already been bound, and so
					// does a detached fragment whose getActivity() is null.
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Offers two ways out when offline: Yes opens the wireless settings screen, and No ends the
	 * app process.
	 */
	public void showAlert() {

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle("Verifying Network Connectivity");
		alert.setMessage("You need Internet Connection to proceed further.\nDo you wish to enable it now ? ");


		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// Network connectivity
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});

		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				android.os.Process.killProcess(android.os.Process.myPid());

				Intent homeIntent = new Intent(Intent.ACTION_MAIN);
				homeIntent.addCategory(Intent.CATEGORY_HOME);
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(homeIntent);
				getActivity().finish();
			}
		});
		AlertDialog dialog = alert.create();
		dialog.show();

	}

	public static boolean emailValidator(final String mailAddress) {
		Pattern pattern;
		Matcher matcher;
		final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
				+ "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		pattern = Pattern.compile(EMAIL_PATTERN);
		matcher = pattern.matcher(mailAddress);
		return matcher.matches();
	}
}
