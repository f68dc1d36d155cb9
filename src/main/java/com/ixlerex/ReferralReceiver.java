/*
 * Saves the "referrer" extra of each broadcast it receives under "strReferrer" in the "user_pref"
 * preferences, replacing any earlier value; commit() writes it before onReceive returns.
 */
package com.ixlerex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ReferralReceiver extends BroadcastReceiver{
	private String USER = "user_pref";
	private SharedPreferences myPreferences;
private SharedPreferences.Editor editor;
	@Override
	public void onReceive(Context context, Intent intent) {
		myPreferences = context.getSharedPreferences(USER, Context.MODE_PRIVATE);
		editor = context.getSharedPreferences(USER, Context.MODE_PRIVATE).edit();
		String strReferrer = intent.getExtras().getString("referrer");
		editor.putString("strReferrer", strReferrer);
		editor.commit();
	}
	}
