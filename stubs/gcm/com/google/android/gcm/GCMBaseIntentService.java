/*
 * Stand-in for the GCM client library's GCMBaseIntentService, which no registry here serves.
 * It hands the two GCM broadcasts that GCMBroadcastReceiver passes on to the app's subclass.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String senderId) {
		super("GCMIntentService-" + senderId);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		// Unlike the GCM library, this stub never calls onUnregistered or retries recoverable
		// errors; every registration reply goes to onError or onRegistered.
		if (GCMRegistrar.REGISTRATION.equals(intent.getAction())) {
			String error = intent.getStringExtra("error");
			if (error != null) {
				onError(this, error);
			} else {
				onRegistered(this, intent.getStringExtra("registration_id"));
			}
		} else if (GCMRegistrar.RECEIVE.equals(intent.getAction())) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				onDeletedMessages(this, intent.getIntExtra("total_deleted", 0));
			} else {
				onMessage(this, intent);
			}
		}
	}

	protected abstract void onRegistered(android.content.Context context, String registrationId);

	protected abstract void onUnregistered(android.content.Context context, String registrationId);

	protected abstract void onMessage(android.content.Context context, Intent intent);

	protected abstract void onError(android.content.Context context, String errorId);

	protected void onDeletedMessages(android.content.Context context, int total) {
	}

	protected boolean onRecoverableError(android.content.Context context, String errorId) {
		return true;
	}
}
