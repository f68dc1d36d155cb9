/*
 * Shows a scrollable list of featured retail websites, loaded either from a web endpoint as a JSON
 * array or from a local database, and caches web results in that database. onActivityCreated
 * checks connectivity first, then either starts the background fetch or shows a dialog offering
 * network settings or exit. Both fetch paths build HashMaps with the same retailer_id, img_path,
 * title and cash_back keys, which the list adapter reads to bind rows; tapping a row or its button
 * opens the store details screen for that retailer_id. A separate task asks the server for a
 * tracking link and opens it in an app the user picks, sharing the fragment's progress dialog
 * field. A static regex check for email addresses closes the class.
 */
package com.ixlerex.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlerex.JSONParser;
import com.ixlerex.R;
import com.ixlerex.StoreDetailsActivity;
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

public class TopWebsitesFragment extends Fragment {
	private static final String ARG_POSITION = "position";

	private ListView lv_top_websites;
	private int position;
	private ProgressDialog dialog;
	/**
	 * Chooses the data source in doInBackground and whether onPostExecute writes results to the
	 * database; only the trimmed value "0" selects the web path.
	 */
	private String strLocal = "0";// 0 for Web and 1 for Local database
	private String url = "https://www.shop.example/api/index.php?action=fetchWebsites";
	private String smart_url = "https://www.shop.example/api/index.php?action=smartlogin";
	/**
	 * Read from on the local path and written to after a successful web fetch.
	 */
	private DBAdapter dbadapter;
	private ConnectivityManager cm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/*
		 * ============================ Inflating the Layout
		 * ==================================
		 */
		View view = inflater.inflate(R.layout.top_websites_fragment, container,
				false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		/*
		 * ======================== Grab the View Elements =======================
		 * =======
		 */
		cm = (ConnectivityManager) getActivity().getSystemService(
				getActivity().CONNECTIVITY_SERVICE);
		// getView() returns the layout from onCreateView only after that method has run, so views
		// are looked up here rather than earlier.
		lv_top_websites = (ListView) getView()
				.findViewById(R.id.lv_top_websites);

		/*
		 * ========================== Get All Featured Websites
		 * ===========================
		 */
		try {
			// If construction throws IOException, the trace is printed and dbadapter is left
			// unset.
			dbadapter = new DBAdapter(getActivity());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// getActiveNetworkInfo returns null when no network is active, so the null test must come
		// before the other two calls.
		if (cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected()) {
			// The empty array only satisfies the varargs signature; doInBackground never reads its
			// params.
			new getAllFeaturedWebsites().execute(new ArrayList[0]);
		} else {
			showAlert();
		}
	}

	/*
	 * ============================ Class : Get All Featured Websites
	 * =====================
	 */
	protected class getAllFeaturedWebsites extends
			AsyncTask<ArrayList<String>, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				ArrayList<String>... params) {

			if (!strLocal.trim().equals("0")) {
				ArrayList<HashMap<String, String>> getLocal = new ArrayList<HashMap<String, String>>();
				ArrayList<HashMap<String, String>> getItemLocal = new ArrayList<HashMap<String, String>>();
				// The stored rows are copied key by key into fresh maps, so the result carries
				// only these four keys.
				getItemLocal = dbadapter.getTopWebsites();
				for (int i = 0; i < getItemLocal.size(); i++) {
					HashMap<String, String> hMap = new HashMap<String, String>();
					String retailer_id = getItemLocal.get(i).get("retailer_id");
					String img_path = getItemLocal.get(i).get("img_path");
					String cash_back = getItemLocal.get(i).get("cash_back");
					String title = getItemLocal.get(i).get("title");

					hMap.put("retailer_id", retailer_id);
					hMap.put("img_path", img_path);
					hMap.put("cash_back", cash_back);
					hMap.put("title", title);

					getLocal.add(hMap);
				}
				return getLocal;
			} else {
				// getItem is declared outside the try so a parse failure still returns a list,
				// empty or holding the rows read before the bad element.
				JSONParser myJson = new JSONParser();
				String strJson = myJson.getJSONFromUrl(url);
				ArrayList<HashMap<String, String>> getItem = new ArrayList<HashMap<String, String>>();

				try {
					JSONArray jArray = new JSONArray(strJson);
					for (int i = 0; i < jArray.length(); i++) {
						HashMap<String, String> hMap = new HashMap<String, String>();
						JSONObject jObj = jArray.getJSONObject(i);

						/*
						 * ======================== Grab The Values =
						 * =========================
						 */
						String retailer_id = jObj.optString("retailer_id");
						// optString gives an empty string for a missing key instead of throwing;
						// the server's "image" field is stored under "img_path" so web and
						// database rows share keys.
						String img_path = jObj.optString("image");
						String title = jObj.optString("title");
						String cash_back = jObj.optString("cash_back");
						/*
						 * ============================ Put Into HashMaps =
						 * =========================
						 */
						hMap.put("retailer_id", retailer_id);
						hMap.put("img_path", img_path);
						hMap.put("title", title);
						hMap.put("cash_back", cash_back);

						getItem.add(hMap);
					}
					return getItem;
				} catch (JSONException e) {
				}
				return getItem;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> arrMainItem) {
			// An empty result leaves the list as it was and caches nothing.
			if (arrMainItem.size() > 0) {
				try {
					lv_top_websites.setAdapter(new TopWebsitesAdapter(
							getActivity(), arrMainItem));
					if (strLocal.trim().equals("0")) {
						// Only web results are written back, so rows read from the database are
						// not inserted again.
						dbadapter.insertTopWebsites(arrMainItem);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/*
	 * ============================ Class : Main Items Adapter
	 * =======================
	 */
	protected class TopWebsitesAdapter extends BaseAdapter {
		/**
		 * Binds each map in data to a website_item row, reusing inflated rows through ViewHolder
		 * tags.
		 */
		private Context context;
		private LayoutInflater inflater = null;
		private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		private Typeface tf_regular;
		private SharedPreferences myPreferences;
		private SharedPreferences.Editor editor;
		private String USER = "user_pref";

		public TopWebsitesAdapter(Context c,
				ArrayList<HashMap<String, String>> arrTopOffers) {
			context = c;
			data = arrTopOffers;
			inflater = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			tf_regular = Typeface.createFromAsset(context.getAssets(),
					"fonts/Roboto-Thin.ttf");
			myPreferences = getActivity().getSharedPreferences(USER, Context.MODE_PRIVATE);
			editor = getActivity().getSharedPreferences(USER, Context.MODE_PRIVATE).edit();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		/**
		 * Returns the position itself, not the map; code needing row data must index data
		 * directly.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// A null convertView means no recycled row is available, so one is inflated and its
			// views are cached in a holder; recycled rows reuse the holder from their tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.website_item, null);
				holder = new ViewHolder();
				holder.iv_featured_image = (ImageView) convertView
						.findViewById(R.id.iv_featured_image);
				holder.tv_featured_title = (TextView) convertView
						.findViewById(R.id.tv_featured_title);
				holder.tv_offers = (TextView) convertView
						.findViewById(R.id.tv_offers);
				holder.btn_website = (Button) convertView
						.findViewById(R.id.btn_website);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			/*=========================== Load All Featured Website Images ============================*/
			String strpath = data.get(position).get("img_path");
			// Any img_path containing "http" is loaded as a URL; anything else is taken as a
			// relative path under getex on external storage, e.g. "logo.png" becomes <external
			// storage>/getex/logo.png.
			if(strpath.contains("http")){
				// fit() scales the image to the ImageView's measured size, and noFade() shows it
				// without a fade-in.
				Picasso.with(context)
				.load(data.get(position).get("img_path"))
				.noFade()
				.fit()
				.into(holder.iv_featured_image);;
			}else{
				Uri uri = Uri.fromFile(new File(Environment
						.getExternalStorageDirectory()
						+ "/getex/"+strpath));
				Picasso.with(context)
				.load(uri)
				.noFade()
				.fit()
				.into(holder.iv_featured_image);;
			}
			
			/*================================= Put Values ===========================*/
			holder.tv_featured_title.setText(data.get(position).get("title"));
			// For example a cash_back of "5%" shows as "UPTO 5% CASHBACK".
			holder.tv_offers.setText("UPTO "
					+ data.get(position).get("cash_back") + " CASHBACK");

			/*======================== Set Fonts ================================*/
			holder.tv_offers.setTypeface(tf_regular);
			holder.tv_featured_title.setTypeface(tf_regular);

			// Listeners are set again on every bind so a recycled row captures the current
			// position instead of the one it was first built for.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, StoreDetailsActivity.class);
					i.putExtra("page", 0);
					i.putExtra("retailer_id",
							data.get(position).get("retailer_id"));
					context.startActivity(i);
				}
			});
			// The button starts the same details screen as the row click, with page 0 and the
			// row's retailer_id.
			holder.btn_website.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, StoreDetailsActivity.class);
					i.putExtra("page", 0);
					i.putExtra("retailer_id",
							data.get(position).get("retailer_id"));
					context.startActivity(i);
				}
			});
			return convertView;
		}

		private class ViewHolder {
			ImageView iv_featured_image;
			TextView tv_featured_title;
			TextView tv_offers;
			Button btn_website;
		}
	}

	/**
	 * Shown when onActivityCreated finds no connected network; "Yes" opens the wireless settings
	 * screen and "No" ends the app.
	 */
	public void showAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle("Verifying Network Connectivity");
		alert.setMessage("You need Internet Connection to proceed further.\nDo you wish to enable it now ? ");
		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				startActivity(i);

			}
		});
		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Kills the app's own process, so the home intent and finish below are the
				// fallback exit steps.
				android.os.Process.killProcess(android.os.Process.myPid());
				/* Intent to move Home when close app */
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				getActivity().finish();

			}
		});
		AlertDialog dialog = alert.create();
		dialog.show();

	}
	
	
	public class SmartLogin extends
		AsyncTask<ArrayList<HashMap<String, String>>, Void, ArrayList<HashMap<String, String>>> {
			/**
			 * Constructor values become the query parameters of the smart login request.
			 */
			String str_email;
			String str_retailer_id;
			String str_login_type;
			String str_user_id;
			public SmartLogin(String strEmail, String strRetailerId, String strLoginType, String strUserId) {
				str_email = strEmail;
				str_retailer_id = strRetailerId;
				str_login_type = strLoginType;
				str_user_id = strUserId;
			}
			@Override
			protected void onPreExecute() {
				// The dialog is stored in the fragment field and cannot be cancelled by the user;
				// onPostExecute dismisses it on every completed run.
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
					// Each value goes through Uri.encode so characters such as '+' or '@' in an
					// email survive the query string; the reply is parsed as a single JSON object.
					String strJson = myJson.getJSONFromUrl(smart_url+"&email="+Uri.encode(str_email)+"&retailer_id="+Uri.encode(str_retailer_id)+"&login_type="+Uri.encode(str_login_type)+"&cust_id="+Uri.encode(str_user_id));
					JSONObject jObj = new JSONObject(strJson);
					HashMap<String, String> hMap = new HashMap<String, String>();
					
					String tracking_link = jObj.optString("tracking_link");
					String click_number = jObj.optString("click_number");
					hMap.put("tracking_link", tracking_link);
					hMap.put("click_number", click_number);
					getCategoryItem.add(hMap);

				} catch (JSONException e) {
				}
				// On a parse failure the list stays empty, so onPostExecute only dismisses the
				// dialog and shows nothing else.
				return getCategoryItem;
			}

			@Override
			protected void onPostExecute(
					ArrayList<HashMap<String, String>> arrLink) {
				dialog.dismiss();
				if (arrLink.size() > 0) {
					// An empty click_number, which optString also yields when the key is missing,
					// is treated as a failed request and shows a retry toast.
					if(!"".equals(arrLink.get(0).get("click_number"))){
					String strurl = arrLink.get(0).get("tracking_link");
					Uri uri = Uri.parse(strurl);
					// Wrapping the view intent in a chooser makes the user pick the app that opens
					// the tracking link each time.
					Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), "Open with");
					startActivity(chooser);
					}else{
						Toast.makeText(getActivity(), "Please try again", Toast.LENGTH_SHORT).show();
					}
					
				}
			}
		}
	/*============================== Email Validator ==============*/
		public static boolean emailValidator(String mailAddress) {
			Pattern pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
			Matcher matcher = pattern.matcher(mailAddress);		
			// matches() requires the whole string to fit the pattern, not just a part of it.
			return matcher.matches();		
		}
}
