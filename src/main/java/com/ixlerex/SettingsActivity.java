/*
 * Shows three alert switches and keeps each one's on/off state in the private "user_pref"
 * preferences as the string "1" or "0". onCreate reads the stored strings and sets the switches
 * from them. Only after that does it attach listeners, so each later toggle writes the new value
 * back at once through the shared editor. A missing key reads as "1", so every alert starts
 * switched on until the user turns it off. The up button and the back key both just close the
 * screen.
 */
package com.ixlerex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import org.jraf.android.backport.switchwidget.Switch;

public class SettingsActivity extends ActionBarActivity {

	private ActionBar mActionBar;
	private Typeface tf_regular;
	private TextView tv_lbl_cash_back_alerts, tv_lbl_deals_alerts;
	private Switch tglbtn_cash_back_alerts,tglbtn_deals_alerts, tglbtn_getex_alerts;
	private TextView tv_lbl_getex_alerts;
	/**
	 * The reader here and the editor field open the same "user_pref" file, so values committed by
	 * the listeners are what the next onCreate reads.
	 */
	private SharedPreferences myPreferences; 
	private String USER = "user_pref";
	private SharedPreferences.Editor editor;
	private ConnectivityManager cm;
	private String strCashBackAlerts, strDealsAlerts, strGetexAlerts;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		mActionBar = getSupportActionBar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getString(R.color.actionbar_bg_color))));
		getSupportActionBar().setTitle("Settings");

		myPreferences= getSharedPreferences(USER, Activity.MODE_PRIVATE);
		editor = getSharedPreferences(USER, Activity.MODE_PRIVATE).edit();
		
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		tf_regular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
		
		tv_lbl_cash_back_alerts = (TextView) findViewById(R.id.tv_lbl_cash_back_alerts);
		tv_lbl_deals_alerts = (TextView) findViewById(R.id.tv_lbl_deals_alerts);
		tv_lbl_getex_alerts = (TextView) findViewById(R.id.tv_lbl_getex_alerts);
		
		tglbtn_cash_back_alerts = (Switch) findViewById(R.id.tglbtn_cash_back_alerts);
		tglbtn_deals_alerts = (Switch) findViewById(R.id.tglbtn_deals_alerts);
		tglbtn_getex_alerts = (Switch) findViewById(R.id.tglbtn_getex_alerts);
		
		tv_lbl_cash_back_alerts.setTypeface(tf_regular);
		tv_lbl_deals_alerts.setTypeface(tf_regular);
		tv_lbl_getex_alerts.setTypeface(tf_regular);

		// The default "1" means an absent key counts as enabled; any stored value other than
		// exactly "1" restores the switch as off.
		strCashBackAlerts = myPreferences.getString("strCashBackAlerts", "1");
		strDealsAlerts = myPreferences.getString("strDealsAlerts", "1");
		strGetexAlerts = myPreferences.getString("strGetexAlerts", "1");
		
		if (strCashBackAlerts.equals("1")) {
			tglbtn_cash_back_alerts.setChecked(true);
		} else {
			tglbtn_cash_back_alerts.setChecked(false);
		}
		if (strDealsAlerts.equals("1")) {
			tglbtn_deals_alerts.setChecked(true);
		} else {
			tglbtn_deals_alerts.setChecked(false);
		}
		if (strGetexAlerts.equals("1")) {
			tglbtn_getex_alerts.setChecked(true);
		} else {
			tglbtn_getex_alerts.setChecked(false);
		}
		
		// Listeners are attached after the initial setChecked calls, so restoring the saved state
		// does not write it back to preferences.
		tglbtn_cash_back_alerts.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Maps the switch state to "1" or "0" and commits it. For example, turning this
				// switch off stores "0" under strCashBackAlerts, which the next onCreate reads as
				// unchecked.
				if (buttonView.isChecked()) {
					tglbtn_cash_back_alerts.setChecked(true);
					strCashBackAlerts = "1";
				} else {
					tglbtn_cash_back_alerts.setChecked(false);
					strCashBackAlerts = "0";
				}
				
				editor.putString("strCashBackAlerts", strCashBackAlerts);
				editor.commit();
			}
		});
		
		// The deals and getex switches repeat the cash-back pattern, each under its own key.
		tglbtn_deals_alerts.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (buttonView.isChecked()) {
					tglbtn_deals_alerts.setChecked(true);
					strDealsAlerts = "1";
				} else {
					tglbtn_deals_alerts.setChecked(false);
					strDealsAlerts = "0";
				}
				
				editor.putString("strDealsAlerts", strDealsAlerts);
				editor.commit();
			}
		});
		
		tglbtn_getex_alerts.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (buttonView.isChecked()) {
					tglbtn_getex_alerts.setChecked(true);
					strGetexAlerts = "1";
				} else {
					tglbtn_getex_alerts.setChecked(false);
					strGetexAlerts = "0";
				}
				
				editor.putString("strGetexAlerts", strGetexAlerts);
				editor.commit();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
			
		default:
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

}
