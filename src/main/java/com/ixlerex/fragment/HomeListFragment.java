/*
 * Shows one of the home screen's grid lists, chosen by the "action" argument that newInstance
 * stores. Once the activity exists it checks for a connection, starts a background task that
 * fetches the list as JSON, turns every array element into a map of strings, and binds the result
 * to an adapter picked by the action. The featured page runs a second task for the slider; each
 * task writes only to its own view, so their finishing order does not matter.
 */
package com.ixlerex.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterViewFlipper;
import android.widget.GridView;

import com.ixlerex.JSONParser;
import com.ixlerex.R;
import com.ixlerex.adapter.CategoryAdapter;
import com.ixlerex.adapter.CouponsAdapter;
import com.ixlerex.adapter.FeaturedAdapter;
import com.ixlerex.adapter.SliderAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The categories, coupons and featured pages of the home screen. The "action" argument names the
 * list that is fetched; the featured page also fetches the banner slider.
 */
public class HomeListFragment extends Fragment {
	private static final String ARG_ACTION = "action";

	/**
	 * The action is appended to this base URL unencoded, so it has to be a plain query value.
	 */
	private String url = "http://www.shop-rewards.example/api/index.php?action=";
	private String action;
	private ConnectivityManager cm;
	private GridView gv_home_list;
	private AdapterViewFlipper vf_slider;

	public static HomeListFragment newInstance(String action) {
		HomeListFragment fragment = new HomeListFragment();
		Bundle b = new Bundle();
		b.putString(ARG_ACTION, action);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home_list_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Arguments are only set through newInstance; a fragment made with the bare constructor
		// would throw a NullPointerException here.
		action = getArguments().getString(ARG_ACTION);
		cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		gv_home_list = (GridView) getView().findViewById(R.id.gv_home_list);
		vf_slider = (AdapterViewFlipper) getView().findViewById(R.id.vf_slider);
		// Categories fill two columns, coupons and featured one.
		gv_home_list.setNumColumns(action.equals("fetchCategories") ? 2 : 1);

		// All three checks must pass; with no active network, or one that is not connected,
		// nothing is fetched and the alert shows instead.
		if (cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected()) {
			new getHomeItems(action).execute();
			if (action.equals("fetchFeatured")) {
				new getHomeItems("fetchSlider").execute();
			}
		} else {
			showAlert();
		}
	}

	/**
	 * Non-static so it can read the fragment's url and views; each instance runs once, with its
	 * action fixed at construction.
	 */
	protected class getHomeItems extends
			AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		private String strAction;

		public getHomeItems(String strAction) {
			this.strAction = strAction;
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
			// A failed request yields an empty string, which makes the JSONArray constructor
			// throw, so the task returns an empty list.
			String strJson = new JSONParser().getJSONFromUrl(url + strAction);
			ArrayList<HashMap<String, String>> getItem = new ArrayList<HashMap<String, String>>();
			try {
				JSONArray jArray = new JSONArray(strJson);
				for (int i = 0; i < jArray.length(); i++) {
					HashMap<String, String> hMap = new HashMap<String, String>();
					JSONObject jObj = jArray.getJSONObject(i);
					// Every key of the row is kept, so each adapter finds the keys it reads.
					Iterator<String> keys = jObj.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						// optString turns every value into text, e.g. an element with id 5 and
						// title X becomes the map id="5", title="X".
						hMap.put(key, jObj.optString(key));
					}
					getItem.add(hMap);
				}
			} catch (JSONException e) {
			}
			// If a later element is not an object, the rows parsed before it are still returned.
			return getItem;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> arrItem) {
			// An empty list leaves the view as it was, and a null activity means the fragment was
			// detached while the task ran, so no adapter is built.
			if (arrItem.size() > 0 && getActivity() != null) {
				if (strAction.equals("fetchSlider")) {
					vf_slider.setAdapter(new SliderAdapter(getActivity(), arrItem));
					vf_slider.setVisibility(View.VISIBLE);
				} else if (strAction.equals("fetchCategories")) {
					gv_home_list.setAdapter(new CategoryAdapter(getActivity(), arrItem));
				} else if (strAction.equals("fetchCoupons")) {
					gv_home_list.setAdapter(new CouponsAdapter(getActivity(), arrItem));
				} else {
					gv_home_list.setAdapter(new FeaturedAdapter(getActivity(), arrItem));
				}
			}
		}
	}

	/**
	 * Offered when offline; Yes opens the wireless settings screen, and this fragment does not
	 * fetch again on its own when the user comes back.
	 */
	public void showAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle("Verifying Network Connectivity");
		alert.setMessage("You need Internet Connection to proceed further.\nDo you wish to enable it now ? ");
		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		alert.setNegativeButton("No", null);
		alert.create().show();
	}
}
