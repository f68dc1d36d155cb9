/*
 * Binds a list of string maps to rows inflated from featured_item, each showing a Picasso image
 * from "img_path", the "cash_back" value, a title and a description. Rows are recycled through a
 * ViewHolder stored as the view's tag, so view lookups and the Roboto-Thin typeface setup run only
 * when a row is first inflated. Tapping a row's shop-now image opens StoreDetailsActivity with
 * page 4 and that row's "retailer_id".
 */
package com.ixlerex.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlerex.R;
import com.ixlerex.StoreDetailsActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * List adapter over featured items. Each row is inflated from featured_item.
 */
public class FeaturedAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private Context context;
	private Typeface tf_regular;
	/**
	 * The constructor replaces this with the caller's list itself, so getCount and getView read
	 * whatever that list holds when they run.
	 */
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

	public FeaturedAdapter(Context c,
			ArrayList<HashMap<String, String>> arrFeaturedItem) {

		context = c;
		data = arrFeaturedItem;

		inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Loaded once per adapter from the app assets and shared by every row this adapter
		// inflates.
		tf_regular = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Thin.ttf");
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position itself rather than the row's map; callers wanting the row data must
	 * index the list.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.featured_item, null);

			holder = new ViewHolder();

			holder.iv_featured_image = (ImageView) convertView
					.findViewById(R.id.iv_featured_image);

			holder.iv_shop_now = (ImageView) convertView
					.findViewById(R.id.iv_shop_now);

			holder.tv_cash = (TextView) convertView.findViewById(R.id.tv_cash);

			holder.tv_cash_back = (TextView) convertView
					.findViewById(R.id.tv_cash_back);

			holder.tv_featured_title = (TextView) convertView
					.findViewById(R.id.tv_featured_title);

			holder.tv_featured_desc = (TextView) convertView
					.findViewById(R.id.tv_featured_desc);

			// Set fonts

			holder.tv_cash.setTypeface(tf_regular);

			holder.tv_cash_back.setTypeface(tf_regular);

			holder.tv_featured_title.setTypeface(tf_regular);

			holder.tv_featured_desc.setTypeface(tf_regular);

			// The holder is kept as the view's tag so the else branch can skip the findViewById
			// lookups and typeface setup.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Runs on every bind, so a recycled row is re-pointed at the image for its new position.
		Picasso.with(context).load(data.get(position).get("img_path")).noFade()
				.fit().into(holder.iv_featured_image);

		String cash_back = data.get(position).get("cash_back");

		// Percentages pass through unchanged while plain amounts get a currency prefix: "10%"
		// stays "10%", "250" becomes "Rs 250".
		if (!cash_back.contains("%")) {
			cash_back = "Rs " + cash_back;
		}

		holder.tv_cash.setText(cash_back);
		holder.tv_featured_title.setText(data.get(position).get("title"));
		holder.tv_featured_desc.setText(data.get(position).get("description"));

		try {
			// A fresh listener replaces the old one on each bind, so a recycled row's button opens
			// the retailer of its current position, read from the list at click time.
			holder.iv_shop_now.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Open Store Details.

					Intent i_detail = new Intent(context,
							StoreDetailsActivity.class);
					i_detail.putExtra("page", 4);
					i_detail.putExtra("retailer_id", data.get(position).get("retailer_id"));

					context.startActivity(i_detail);
				}
			});
		} catch (ArrayIndexOutOfBoundsException e) {
		}

		return convertView;
	}

	private class ViewHolder {

		ImageView iv_featured_image, iv_shop_now;

		TextView tv_cash, tv_cash_back, tv_featured_title, tv_featured_desc;
	}
}
