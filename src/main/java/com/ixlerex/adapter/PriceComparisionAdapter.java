/*
 * Binds a list of string maps to rows inflated from price_compare_item, each showing a Picasso
 * image from "img", the "p_name" title and the "price" value. Rows reuse a ViewHolder held in the
 * view's tag, so view lookups happen only on first inflation. The typeface is loaded once per
 * adapter, but it is applied to the text views and the compare button on every bind. The compare
 * button is only styled here and gets no click listener.
 */
package com.ixlerex.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlerex.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class PriceComparisionAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private Context context;
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	private Typeface tf_regular;

	public PriceComparisionAdapter(Context c,
			ArrayList<HashMap<String, String>> arrComparisionItem) {

		context = c;
		// The caller's list is kept by reference, so getCount and getView see its current
		// contents.
		data = arrComparisionItem;
		inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		tf_regular = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Thin.ttf");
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

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.price_compare_item, null);

			holder = new ViewHolder();

			holder.iv_product_image = (ImageView) convertView
					.findViewById(R.id.iv_product_image);

			holder.tv_product_title = (TextView) convertView
					.findViewById(R.id.tv_product_title);

			holder.tv_product_price = (TextView) convertView
					.findViewById(R.id.tv_product_price);

			holder.btn_compare = (Button) convertView
					.findViewById(R.id.btn_compare);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Requested on every bind so a recycled row shows the image of its new position.
		Picasso.with(context).load(data.get(position).get("img")).noFade()
				.fit().into(holder.iv_product_image);

		// A price of "499" is shown as "From Rs. 499".
		holder.tv_product_price.setText("From Rs. "
				+ data.get(position).get("price"));

		holder.tv_product_title.setText(data.get(position).get("p_name"));

		// These calls sit outside the inflation branch, so they repeat for recycled rows as well
		// as new ones.
		holder.tv_product_price.setTypeface(tf_regular);
		holder.tv_product_title.setTypeface(tf_regular);

		holder.btn_compare.setTypeface(tf_regular);
		return convertView;
	}

	private class ViewHolder {

		ImageView iv_product_image;

		TextView tv_product_title, tv_product_price;

		Button btn_compare;
	}
}
