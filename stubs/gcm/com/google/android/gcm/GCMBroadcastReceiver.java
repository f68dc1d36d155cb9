/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver: hands the REGISTRATION and
 * RECEIVE broadcasts to the app's GCMIntentService, which sits in the app's own package.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Starts the service without the library's wake lock.
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}
}
