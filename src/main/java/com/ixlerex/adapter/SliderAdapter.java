/*
 * Binds a list of string maps to image-only rows inflated from slider_item, loading each row's
 * "img_path" with Picasso. A ViewHolder kept as the view's tag lets recycled rows skip the view
 * lookup and bounds setup.
 */
package com.ixlerex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixlerex.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class SliderAdapter extends BaseAdapter{

	private LayoutInflater inflater = null;
	private Context context;
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	
	public SliderAdapter(Context c,
			ArrayList<HashMap<String, String>> items) {
		
		this.context = c;
		// The caller's list is kept by reference, so getCount and getView see its current
		// contents.
		this.data = items;
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		
		try {
			
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.slider_item, null);
				
				holder = new ViewHolder();
				holder.slider_image = (ImageView) convertView.findViewById(R.id.iv_slider_image);
				// Set once on creation; the setting stays on the ImageView when the row is
				// recycled, letting its bounds follow the image's aspect ratio.
				holder.slider_image.setAdjustViewBounds(true);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The image is requested for every position, so a recycled view shows its new image.
			// Without fit(), Picasso loads the image at its own size.
			Picasso.with(context).load(data.get(position).get("img_path")).noFade().into(holder.slider_image);
		
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		
		return convertView;
	}
	
	private class ViewHolder {
		
		ImageView slider_image;
	}
}
