/*
 * Shows the stores of one category named in the intent extras, fetching them as a JSON array on a
 * background task and filling a ListView. onCreate reads cat_id and cat_name, sets the title, then
 * starts getAllCategoryListings only if a network is connected; otherwise it offers the settings
 * screen. The task shares the activity's progress dialog and builds one map of five strings per
 * store. It then hands the list to CategoryListingAdapter, or shows the empty-state text when none
 * came back. onDestroy closes the dialog if the screen goes away mid-load.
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
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlerex.adapter.CategoryListingAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListingActivity extends ActionBarActivity {

	private ActionBar mActionBar;
	private ProgressDialog dialog;
	/**
	 * url already carries a query string, so the category is appended with & rather than ?.
	 */
	private String cat_id, cat_name, url = "http://www.store.example/api/index.php?action=fetchCategoryStores";
	private ConnectivityManager cm;
	private ListView lv_category_listing;
	private TextView tv_empty;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category_listing);

		mActionBar = getSupportActionBar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar()
				.setBackgroundDrawable(
						new ColorDrawable(Color
								.parseColor(getString(R.color.actionbar_bg_color))));

		cm = (ConnectivityManager) CategoryListingActivity.this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		lv_category_listing = (ListView) findViewById(R.id.lv_category_listing);
		tv_empty = (TextView) findViewById(R.id.tv_empty);

		try {
			// With no extras, b is null and the catch leaves cat_id, cat_name and the default
			// title unchanged; the request then carries the text null as category_id.
			Bundle b = getIntent().getExtras();
			cat_id = b.getString("cat_id");
			cat_name = b.getString("cat_name");
			// Html.fromHtml decodes markup and entities in the name, so "Toys &amp; Games" shows
			// as "Category : Toys & Games".
			getSupportActionBar().setTitle(
					"Category : " + Html.fromHtml(cat_name));
		} catch (NullPointerException e) {
		}

		// The listing is fetched once per onCreate; with no connection nothing is requested and
		// only the settings prompt appears.
		if (cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected()) {
			new getAllCategoryListings().execute();
		} else {
			showAlert();
		}
	}

	// --------------------------------------------------------------------
	// Method asking to enable internet connectivity
	// --------------------------------------------------------------------
	public void showAlert() {
		// Yes opens wireless settings; No ends the app's process.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Verifying Network Connectivity");
		alert.setMessage("You need Internet Connection to proceed further.\n"
				+ "Do you wish to enable it now ? ");

		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});

		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				Process.killProcess(Process.myPid());

				// go to the home screen
				Intent homeIntent = new Intent(Intent.ACTION_MAIN);
				homeIntent.addCategory(Intent.CATEGORY_HOME);
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(homeIntent);
				finish();

			}
		});
		AlertDialog dialog = alert.create();
		dialog.show();

	}

	// --------------------------------------------------------------------
	// ASYNC TASK METHOD
	// --------------------------------------------------------------------
	protected class getAllCategoryListings extends
			AsyncTask<ArrayList<String>, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(CategoryListingActivity.this);
			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				ArrayList<String>... arg0) {
			JSONParser myJson = new JSONParser();
			// The category id is appended to the base query; the replies "-1" and "0" are skipped
			// and end up as an empty list.
			final String strJson = myJson.getJSONFromUrl(url
					+ "&category_id="+cat_id);
			ArrayList<HashMap<String, String>> getCouponItem = new ArrayList<HashMap<String, String>>();
			if (!strJson.equals("-1") && !strJson.equals("0")) {
				try {
					final JSONArray jArray = new JSONArray(strJson);
					// Each element becomes a map of five keys; optString supplies a string for
					// every key, including a missing one, so no map value is null.
					for (int i = 0; i < jArray.length(); i++) {
						final HashMap<String, String> hMap = new HashMap<String, String>();
						final JSONObject jObj = jArray.getJSONObject(i);
						final String retailer_id = jObj.optString("retailer_id");
						// The JSON key image is stored under the map key img_path, not image.
						final String img_path = jObj.optString("image");
						final String title = jObj.optString("title");
						final String img_link = jObj.optString("img_link");
						final String cash_back = jObj.optString("cash_back");
						hMap.put("retailer_id", retailer_id);
						hMap.put("img_path", img_path);
						hMap.put("title", title);
						hMap.put("img_link", img_link);
						hMap.put("cash_back", cash_back);
						
						getCouponItem.add(hMap);
					}

					return getCouponItem;
				} catch (final JSONException e) {
				}
			}
			// Always a list and never null, so onPostExecute can call size() without a null check.
			return getCouponItem;

		}

		@Override
		protected void onPostExecute(
				ArrayList<HashMap<String, String>> arrCouponItem) {

			// Non-empty results show the list; an empty list, whether from a skipped reply or an
			// early parse failure, hides it and shows tv_empty. The dialog is dismissed on both
			// paths.
			if (arrCouponItem.size() >0) {
				dialog.dismiss();
				lv_category_listing.setVisibility(View.VISIBLE);
				lv_category_listing.setAdapter(new CategoryListingAdapter(
						CategoryListingActivity.this, arrCouponItem));
			} else {
				dialog.dismiss();
				lv_category_listing.setVisibility(View.GONE);
				tv_empty.setVisibility(View.VISIBLE);
			}

		}
	}

	// =======================================================================
	// Option item selected listener method
	// =======================================================================
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			// Home only finishes, returning to whichever screen opened this one; all items return
			// true.
			finish();
		}
		return true;
	}

	// The loading dialog goes with the screen, so its window does not leak.
	@Override
	protected void onDestroy() {
		// The dialog field is null if the task never started, for example when there was no
		// connection.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	// --------------------------------------------------------------------
	// onBack Press method
	// --------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();

	}
}
