/*
 * Shows a user's click history, one row per click with its number, store title, date and time.
 * Each row also has a note link whose label shows whether the click already has note data. Tapping
 * the link hands the click's fields to AddNotesActivity, finishes the hosting history activity and
 * resets the stored paging position. Row maps need click_number, title, click_date, click_time,
 * retailer_id and the four note fields: notes, ordersubtotal, ordernumber and product_name.
 */
package com.ixlerex.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlerex.AddNotesActivity;
import com.ixlerex.MyClickHistoryActivity;
import com.ixlerex.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ClickHistoryAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	/**
	 * Name of the SharedPreferences file that holds post_paging, which the note link resets.
	 */
	private String PAGING = "paging";
	public Context context;
	private Typeface tf_regular;
	private SharedPreferences myPreferencesPaging;
	private SharedPreferences.Editor editor;

	public ClickHistoryAdapter(Context c, ArrayList<HashMap<String, String>> arrCouponsItem) // Constructor
	{
		this.context = c;
		this.data = arrCouponsItem;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tf_regular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Thin.ttf");
		myPreferencesPaging = context.getSharedPreferences(PAGING, Context.MODE_PRIVATE);
		// The editor is obtained once and reused; every note-link tap writes through it.
		editor = context.getSharedPreferences(PAGING, Context.MODE_PRIVATE).edit();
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
	public View getView(final int position, View myView, ViewGroup parent) {

		ViewHolder holder;
		if (myView == null) // If view is null inflate the history_item.xml layout file
		{
			myView = inflater.inflate(R.layout.history_item, null);
			
			holder = new ViewHolder();
			
			holder.tv_click_number = (TextView) myView.findViewById(R.id.tv_click_number);	
			holder.tv_store_name = (TextView) myView.findViewById(R.id.tv_store_name);
			holder.tv_add_note = (TextView) myView.findViewById(R.id.tv_add_note);	
			holder.tv_click_time = (TextView) myView.findViewById(R.id.tv_click_time);	
			myView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) myView.getTag();
		}
				
		// The note fields are copied into the holder so the label choice below can read them; each
		// must be non-null, because equals is called on it.
		holder.str_notes = data.get(position).get("notes");
		holder.str_ordersubtotal = data.get(position).get("ordersubtotal");
		holder.str_ordernumber = data.get(position).get("ordernumber");
		holder.str_product_name = data.get(position).get("product_name");
		
		
		holder.tv_click_number.setText(data.get(position).get("click_number"));
		holder.tv_store_name.setText(data.get(position).get("title"));
		holder.tv_click_time.setText(data.get(position).get("click_date")+" "+data.get(position).get("click_time"));
		
		// The label reads "Add Note" only when all four fields are empty; any single value, such
		// as an order number alone, switches it to "View Note".
		if(holder.str_notes.equals("") && holder.str_ordersubtotal.equals("") && 
				holder.str_ordernumber.equals("") && holder.str_product_name.equals(""))
		{
			holder.tv_add_note.setText("Add Note");
		}
		else
		{
			holder.tv_add_note.setText("View Note");
		}

		holder.tv_click_number.setTypeface(tf_regular);
		holder.tv_store_name.setTypeface(tf_regular);
		holder.tv_add_note.setTypeface(tf_regular);
		holder.tv_click_time.setTypeface(tf_regular);
		
		holder.tv_add_note.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent i_add = new Intent(context, AddNotesActivity.class);
				i_add.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The extras carry retailer_id and click_number, which identify the click, along
				// with the row's current note fields.
				i_add.putExtra("retailer_id", data.get(position).get("retailer_id"));
				i_add.putExtra("click_number", data.get(position).get("click_number"));
				i_add.putExtra("ordersubtotal", data.get(position).get("ordersubtotal"));
				i_add.putExtra("ordernumber", data.get(position).get("ordernumber"));
				i_add.putExtra("product_name", data.get(position).get("product_name"));
				i_add.putExtra("notes", data.get(position).get("notes"));
				context.startActivity(i_add);
				((MyClickHistoryActivity) context).finish();
				
				// The context must be a MyClickHistoryActivity for the cast above to work. After
				// that activity finishes, post_paging is reset to 0, and commit writes it
				// synchronously.
				editor.putInt("post_paging", 0);
			    editor.commit();
			}
		});

		return myView;
	}

	private class ViewHolder {
		TextView tv_click_number, tv_store_name, tv_add_note, tv_click_time;
		String str_notes, str_ordersubtotal, str_ordernumber, str_product_name;
	}
}
