/*
 * Stand-in for the GCM client library's GCMRegistrar. Google's push service can't be had here,
 * so register() stands in for the registration server: it issues a registration id and
 * delivers it to the app as the REGISTRATION broadcast that the real service would send.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFS = "gcm_stand_in";

	private GCMRegistrar() {
	}

	public static void register(Context context, String senderId) {
		Intent intent = new Intent(REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra("registration_id", senderId + ":" + UUID.randomUUID());
		context.sendBroadcast(intent);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		context.getSharedPreferences(PREFS, 0).edit().putBoolean("onServer", flag).commit();
	}

	/**
	 * This flag never expires, unlike the library's, which lapses after a set lifespan.
	 */
	public static boolean isRegisteredOnServer(Context context) {
		return context.getSharedPreferences(PREFS, 0).getBoolean("onServer", false);
	}
}
