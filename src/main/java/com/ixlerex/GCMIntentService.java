/*
 * Handles push registration and incoming push messages, turning matching messages into system
 * notifications. onRegistered finds a device identifier and passes it, with the registration id,
 * to GCMServerUtilities. onMessage reads a JSON array from the notification extra and keeps the
 * last element's fields in instance fields. It calls generateNotification only when the user's
 * preference for that alert type is on. generateNotification builds a notification whose tap opens
 * StoreDetailsActivity for the retailer.
 */
package com.ixlerex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	// GCM sender (project) id
	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public String strIMEI, regId;

	private SharedPreferences myPreferences;
	private String USER = "user_pref";

	// Push Notifications
	private static Bitmap remote_picture = null;
	private String strCashBackAlerts, strDealsAlerts, strGetexAlerts;

	/**
	 * Filled by onMessage from the last array element; as instance fields, they keep the previous
	 * message's values on this service instance when a new array is empty.
	 */
	private String str_retailer_id = "", str_title = "", str_image_url = "", str_cash_back = "", str_alert_type = "";

	public GCMIntentService() {
		// Passes SENDER_ID to the base service, which uses it as the sender id when registering.
		super(SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// we need to invoke our server's register url to store this device imei

		try {
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE );
			// getDeviceId can return null or throw; either way control reaches the catch, which
			// uses the ANDROID_ID setting instead.
			strIMEI = telephonyManager.getDeviceId().toString();
		} catch(Exception e) {
			strIMEI = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);  
		}
		GCMServerUtilities.register(context, registrationId, strIMEI);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}


	@Override
	protected void onMessage(final Context context, Intent data) {

		myPreferences = getSharedPreferences(USER, Context.MODE_PRIVATE);

		String json = data.getExtras().getString("notification", "");	
		// If the user never set these preferences, all three alerts are on by default.
		strCashBackAlerts = myPreferences.getString("strCashBackAlerts", "1");
		strDealsAlerts = myPreferences.getString("strDealsAlerts", "1");
		strGetexAlerts = myPreferences.getString("strGetexAlerts", "1");

		try {

			JSONArray jArray = new JSONArray(json);

			// Every element overwrites the same fields, so only the last element of the array
			// decides the notification. A message that is missing or does not parse raises none.
			for(int i = 0; i < jArray.length(); i++){
				JSONObject jObj = jArray.getJSONObject(i);

				str_retailer_id = jObj.optString("retailer_id");

				str_title = jObj.optString("title");
				str_image_url = jObj.optString("image_url");
				str_cash_back = jObj.optString("cash_back");
				str_alert_type = jObj.optString("alert_type");
			}
		} catch (JSONException e) {
			return;
		}

		// The three alert types are distinct strings, so at most one of these checks fires per
		// message; a preference holding anything but "1" mutes its type.
		if (strCashBackAlerts.equals("1") && str_alert_type.equals("cashback")) {
			generateNotification(context,str_retailer_id,str_title, str_image_url,str_cash_back, str_alert_type);
		}

		if (strDealsAlerts.equals("1") && str_alert_type.equals("deals")) {
			generateNotification(context,str_retailer_id,str_title, str_image_url,str_cash_back, str_alert_type);
		}

		if (strGetexAlerts.equals("1") && str_alert_type.equals("getex")) {
			generateNotification(context,str_retailer_id,str_title, str_image_url,str_cash_back, str_alert_type);
		}

	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
	}

	@Override
	public void onError(Context context, String errorId) {
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}

	private static void generateNotification(Context context, String str_retailer_id, String str_title, String str_image_url, String str_cash_back,  String str_alert_type) {

		// Tapping the notification opens the store details
		Intent notificationIntent = new Intent(context, StoreDetailsActivity.class);
		// page 0, the retailer id and push_notification 1 are passed to StoreDetailsActivity as
		// extras.
		notificationIntent.putExtra("page", 0);
		notificationIntent.putExtra("retailer_id", str_retailer_id);
		Log.e("store details ********", "ghg "+str_retailer_id);
		notificationIntent.putExtra("push_notification", 1);
		// CLEAR_TOP with SINGLE_TOP reuses a StoreDetailsActivity already on top instead of
		// stacking another; NEW_TASK is needed because the start comes from a service context.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		// Create PendingIntent
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		// Display the Notification on Notification Area
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so a tap
		// carries the newest retailer id. For example, cash_back "10%" gives the text "UPTO 10%
		// CashBack".
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(contentIntent)
		.setContentTitle(str_title)
		.setContentText("UPTO "+str_cash_back+" CashBack")
		.setTicker(str_title+" UPTO "+str_cash_back+" CashBack")
		.setWhen(System.currentTimeMillis())
		.setAutoCancel(true)
		.setSmallIcon(R.drawable.ic_launcher);      

		Notification n = builder.getNotification();
		// Sound to notify upon delivery
		n.defaults |= Notification.DEFAULT_SOUND;
		// Every notification uses id 0, so a new one replaces the one already shown; auto-cancel
		// removes it once it is tapped.
		nm.notify(0, n);

	}

}
