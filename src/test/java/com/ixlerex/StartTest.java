/*
 * Checks what happens around start-up: the splash delay into the home screen, GCM registration and
 * pushed offers, the install referrer broadcast, and the dialog each offer screen raises without a
 * network. deliverToService carries a GCM broadcast the last step: Robolectric only records the
 * startService call, so the test builds GCMIntentService itself and waits for it to finish. push
 * clears old notifications, broadcasts one offer and returns the notification it raised, or null.
 * Tests that push depend on this order, because each push reads the first notification left after
 * the clear.
 */
package com.ixlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start, push, the install referrer and the missing network. */
public class StartTest extends AppTestBase {

	@Test
	public void splashOpensTheHomeScreenAfterFiveSeconds() throws Exception {
		SplashActivity splash = start(SplashActivity.class);
		// Sleeping four seconds of real time and then finding nothing started shows that the
		// splash doesn't move on early; the await then covers the rest of the delay.
		Thread.sleep(4000);
		assertNull(shadowOf(app).peekNextStartedActivity());
		await("the home screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(splash.isFinishing());
		MainActivity main = follow(MainActivity.class);
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_main);
		// The home screen opens on its first page, whose list holds the stores StubServer flags as
		// top, three in the test data.
		assertEquals(0, pager.getCurrentItem());
		assertEquals("Top Websites", pager.getAdapter().getPageTitle(0));
		assertEquals(3, list(main, R.id.lv_top_websites).getAdapter().getCount());
	}

	/**
	 * The host hands the broadcast to GCMBroadcastReceiver, which starts GCMIntentService; waits
	 * until the service has handled it.
	 */
	private Intent deliverToService() {
		// Peeking waits without taking the start off the queue; getNextStartedService then takes
		// it, so a later call sees only later starts.
		await("GCMIntentService started", () -> shadowOf(app).peekNextStartedService() != null);
		Intent handed = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), handed.getComponent().getClassName());
		// startCommand passes the intent to onStartCommand; IntentService handles it on its worker
		// thread and calls stopSelf afterwards, so isStoppedBySelf marks the end of handling.
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, handed).create().startCommand(0, 1).get();
		await("the intent handled", () -> shadowOf(service).isStoppedBySelf());
		return handed;
	}

	private Notification push(String alertType) throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing first makes the notification at index 0 the one this push raised, not one left
		// from an earlier push in the same test.
		nm.cancelAll();
		String offer = new JSONObject().put("retailer_id", "101").put("title", "Fashion Hub").put("cash_back", "10%")
				.put("image_url", "").put("alert_type", alertType).toString();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("from", "gcm");
		// A null alert type sends the message without a notification extra; otherwise the single
		// offer goes in wrapped as a one-element JSON array.
		app.sendBroadcast(alertType == null ? message : message.putExtra("notification", "[" + offer + "]"));
		deliverToService();
		return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
	}

	@Test
	public void startRegistersTheDeviceAndAPushedOfferOpensStoreDetails() throws Exception {
		// ANDROID_ID is fixed so the imei the app sends with putGCM can be checked.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
		start(MainActivity.class);
		// Starting the home screen sets off a GCM registration, and the id that
		// GCMRegistrar.register issues ends in a random UUID. The expected id is therefore read
		// from the intent that was handed to the service.
		Intent registration = deliverToService();
		await("putGCM", () -> server.table("devices").length() == 1);
		JSONObject device = server.table("devices").getJSONObject(0);
		assertEquals(registration.getStringExtra("registration_id"), device.getString("deviceid"));
		assertEquals("device-42", device.getString("imei"));
		// Only the app can set this flag, so seeing it true shows that it called
		// setRegisteredOnServer(true) after registering.
		await("registered on server", () -> GCMRegistrar.isRegisteredOnServer(app));

		Notification notification = push("cashback");
		assertEquals("Fashion Hub", shadowOf(notification).getContentTitle());
		assertEquals("UPTO 10% CashBack", shadowOf(notification).getContentText());
		// The notification's content intent targets StoreDetailsActivity; starting the screen with
		// it must show the pushed store's cashback.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(StoreDetailsActivity.class.getName(), open.getComponent().getClassName());
		StoreDetailsActivity details = start(StoreDetailsActivity.class, open);
		await("store details", () -> text(details.getWindow().getDecorView(), R.id.tv_cash).equals("10%"));
	}

	@Test
	public void alertTypesFollowTheSettings() throws Exception {
		// With default settings, deals, getex and cashback alerts all raise a notification.
		assertEquals("Fashion Hub", shadowOf(push("deals")).getContentTitle());
		assertTrue(push("getex") != null);
		assertTrue(push("cashback") != null);
		SettingsActivity settings = start(SettingsActivity.class);
		// Each click flips a toggle, turning off cashback alerts and then deals alerts.
		settings.findViewById(R.id.tglbtn_cash_back_alerts).performClick();
		settings.findViewById(R.id.tglbtn_deals_alerts).performClick();
		assertNull(push("cashback"));
		assertNull(push("deals"));
		// An alert type the app doesn't know raises nothing either.
		assertNull(push("unknown"));
		assertNull("a message without its offer raises nothing", push(null));
	}

	@Test
	public void installReferrerIsStored() {
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=friend-7"));
		// The referrer broadcast is handled asynchronously, so this waits until "strReferrer" in
		// "user_pref" holds the referrer.
		await("referrer", () -> "utm_source=friend-7".equals(app.getSharedPreferences("user_pref", 0).getString("strReferrer", null)));
	}

	@Test
	public void everyScreenThatFetchesOffersTheSettingsDialogWithoutNetwork() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Class<?>[] screens = { StoreDetailsActivity.class, StoreDealsActivity.class, CategoryListingActivity.class,
				SearchActivity.class, PriceComparisionActivity.class, MyBuxActivity.class, MyClickHistoryActivity.class,
				StaticContentActivity.class, MemberStoriesActivity.class };
		for (int page : new int[] { 0, 1, 2, 3, 4 }) {
			start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("page", page));
			assertNetworkDialog("home page " + page);
		}
		for (Class<?> screen : screens) {
			// Every screen gets the same url, key and strSearch extras; a screen simply ignores
			// the extras it doesn't read.
			start(screen.asSubclass(android.app.Activity.class), new Intent(app, screen).putExtra("url", "http://www.shop-rewards.example/about-us")
					.putExtra("key", "fash").putExtra("strSearch", "galaxy"));
			assertNetworkDialog(screen.getSimpleName());
		}
		// This is the last screen's dialog, already dismissed; its positive button must still open
		// the wireless settings.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());
		MyBuxActivity myBux = start(MyBuxActivity.class);
		myBux.findViewById(R.id.tab1_btn_all).performClick();
		// With no network, the all tab has no account rows, so only its header row is present.
		assertEquals("a tab without account details shows its header", 1,
				((android.widget.TableLayout) myBux.findViewById(R.id.scrollable_part)).getChildCount());
	}

	private void assertNetworkDialog(String screen) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(screen, dialog != null && dialog.isShowing());
		assertEquals(screen, "Verifying Network Connectivity", shadowOf(dialog).getTitle().toString());
		// Dismissing matters: if the next screen raised no dialog, getLatestAlertDialog would
		// return this one, no longer showing, and the check would fail rather than pass by
		// mistake.
		dialog.dismiss();
	}
}
