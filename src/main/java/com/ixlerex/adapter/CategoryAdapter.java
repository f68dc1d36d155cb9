/*
 * Binds a list of category maps to grid cells and opens CategoryListingActivity for the tapped
 * category. Each cell shows a remote image and a name rendered from HTML in a condensed Roboto
 * font. The caller's list is held by reference, so getCount and getView read whatever it holds at
 * draw time. Each map needs the keys category_image, name and category_id. Cells are recycled
 * through a ViewHolder stored as the view tag, so findViewById runs only when a cell is first
 * inflated.
 */
package com.ixlerex.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlerex.CategoryListingActivity;
import com.ixlerex.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflater = null;
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	private Typeface tf_regular;
	public String[] mNameIds = {"Clothing", "Health, Beauty & Style", "Entertainment", "Banking & Finance", 
								"Education & Career", "Toys & Games", "Apparel and Footwear", "Food and Beverage", 
								"Business & Accessories", "Baby & Kids", "Business & Office", "Mobile/DTH Recharge", 
								"Electronics", "Flowers & Gifts", "Travel & Hotels", "Books & Magazines", "Home & Accessories", 
								"Jewellery"};

	public CategoryAdapter(Context c, ArrayList<HashMap<String, String>> getCategoryItem) // Constructor
	{
		this.mContext = c;
		// The inflater and typeface are created once here and shared by every getView call, so the
		// font asset is read only once per adapter.
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tf_regular = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Condensed.ttf");
		this.data = getCategoryItem;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View myView, ViewGroup parent) {
		final ViewHolder holder;
		if (myView == null) // If view is null inflate the category_grid_item.xml layout file
		{
			// A fresh cell gets its holder filled here; the recycled branch relies on the tag that
			// is set after binding.
			myView = inflater.inflate(R.layout.category_grid_item, null);
			
			holder = new ViewHolder();
			
			holder.iv_grid = (ImageView) myView.findViewById(R.id.iv_grid);
			holder.tv_grid_title = (TextView) myView.findViewById(R.id.tv_grid_title);
		}
		else
		{
			holder = (ViewHolder) myView.getTag();
		}
				
		// Picasso ties the load to the ImageView, so this request replaces a recycled cell's
		// earlier one; ic_no_image shows while loading and on failure.
		Picasso.with(mContext).load(data.get(position).get("category_image")).noFade().error(R.drawable.ic_no_image).placeholder(R.drawable.ic_no_image).into(holder.iv_grid);
		// fromHtml renders markup in the name, so a stored "Toys &amp; Games" shows as "Toys &
		// Games".
		holder.tv_grid_title.setText(Html.fromHtml(data.get(position).get("name")));
		holder.tv_grid_title.setTypeface(tf_regular);
		
		// Setting the tag after binding also covers freshly inflated cells, which the recycled
		// branch above reads back on later calls.
		myView.setTag(holder);

		myView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				holder.iv_grid.invalidate();
			}
		});
		
		myView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				// position is captured as final, so the listener sends the id and name of the row
				// this cell was last bound to.
				Intent i = new Intent(mContext, CategoryListingActivity.class);
				i.putExtra("cat_id", data.get(position).get("category_id"));
				i.putExtra("cat_name", data.get(position).get("name"));
				mContext.startActivity(i);
			}
		});
				
		return myView;
	}

	private class ViewHolder {
		ImageView iv_grid;
		TextView tv_grid_title;
	}
}
