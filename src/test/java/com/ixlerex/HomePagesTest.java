/*
 * Covers each home page by starting MainActivity on it through the "page" extra and waiting for
 * the page's list to get an adapter from the server's reply. Tests then read rows built by the
 * adapters, click their buttons, and check the intents the app starts, the tracking links it
 * opens, the rows the server recorded and the local cache written through DBAdapter. Some tests
 * hold the server's monitor to keep a reply back while the screen is left.
 */
package com.ixlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterViewFlipper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixlerex.adapter.DBAdapter;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The six pages of the home screen. */
public class HomePagesTest extends AppTestBase {

	/**
	 * Unchecked cast: the caller's type must match the view with that id, or the
	 * ClassCastException comes at the call site.
	 */
	private <T extends AdapterView<?>> T page(int page, int listId) {
		MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("page", page));
		@SuppressWarnings("unchecked")
		T list = (T) main.findViewById(listId);
		await("page " + page, () -> list != null && list.getAdapter() != null);
		return list;
	}

	@Test
	public void topWebsitesAreListedCachedAndOpenStoreDetails() throws Exception {
		ListView list = page(0, R.id.lv_top_websites);
		View first = row(list, 0);
		assertEquals("Fashion Hub", text(first, R.id.tv_featured_title));
		assertEquals("UPTO 10% CASHBACK", text(first, R.id.tv_offers));
		// The page also writes its rows to the local cache, with the image path cut down to its
		// file name.
		ArrayList<HashMap<String, String>> cached = new DBAdapter(app).getTopWebsites();
		assertEquals(3, cached.size());
		assertEquals("Gadget World", cached.get(1).get("title"));
		assertEquals("store-102.png", cached.get(1).get("img_path"));
		// The website button and a click on the row both start a screen with the row's retailer
		// id.
		first.findViewById(R.id.btn_website).performClick();
		assertEquals("101", nextStarted().getStringExtra("retailer_id"));
		row(list, 2).performClick();
		assertEquals("103", nextStarted().getStringExtra("retailer_id"));
	}

	@Test
	public void topOffersShowPricesAndDaysLeftAndOpenTheTrackingLink() throws Exception {
		ListView list = page(1, R.id.lv_top_offers);
		// The server holds three deals, and the one whose end date has passed is dropped.
		assertEquals("the expired deal is left out", 2, list.getAdapter().getCount());
		View first = row(list, 0);
		// Days left are counted from today, so the expected text keeps matching as the date moves.
		long daysLeft = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse("2030-06-30"));
		assertEquals(daysLeft + " day(s) left", text(first, R.id.tv_diff));
		assertEquals("Rs 2999", text(first, R.id.tv_our_price));
		assertEquals("Rs 4999", text(first, R.id.tv_store_price));
		assertEquals("UPTO 5%", text(first, R.id.tv_cash_back));
		ArrayList<HashMap<String, String>> cached = new DBAdapter(app).getHotDeals();
		assertEquals(2, cached.size());
		assertEquals("deal-502.png", cached.get(1).get("img_path"));
		// The deal's image is also saved to external storage under getex, named by its file name.
		File saved = new File(Environment.getExternalStorageDirectory(), "getex/deal-501.png");
		await("the saved image", () -> saved.length() > 0);

		first.findViewById(R.id.iv_featured_image).performClick();
		Intent zoom = nextStarted();
		assertEquals(ZoomActivity.class.getName(), zoom.getComponent().getClassName());
		start(ZoomActivity.class, zoom);

		first.findViewById(R.id.btn_show_now).performClick();
		// Not logged in, so the show-now button asks for an e-mail first; the server starts with
		// 22 click rows, so this click is number 1023 and row 22.
		submitEmail("new@mail.example");
		assertEquals("http://www.shop-rewards.example/go/102?click=1023", openedLink());
		assertEquals("new@mail.example", server.table("clicks").getJSONObject(22).getString("email"));

		// Once logged in no e-mail is asked, and the next click, 1024, is stored against user id
		// 7.
		logIn();
		row(list, 1).findViewById(R.id.btn_show_now).performClick();
		assertEquals("http://www.shop-rewards.example/go/101?click=1024", openedLink());
		assertEquals("7", server.table("clicks").getJSONObject(23).getString("customers_id"));
	}

	@Test
	public void anOfferWhoseScreenWasLeftOpensNothing() {
		logIn();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("page", 1)).setup();
		ListView list = list(main.get(), R.id.lv_top_offers);
		// Holding the server's monitor keeps the reply back until the screen is destroyed.
		synchronized (server) {
			row(list, 0).findViewById(R.id.btn_show_now).performClick();
			main.pause().stop().destroy();
		}
		// The click is still recorded: 22 rows before, plus this one.
		await("the click", () -> server.table("clicks").length() == 23);
		await("the late reply", () -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		// The late reply dismisses the dialog but starts no screen for the destroyed one.
		assertNull(nextStarted());
	}

	@Test
	public void aCategoryOpensItsStoresWhoseCashbackOpensTheTrackingLink() throws Exception {
		GridView grid = page(2, R.id.gv_home_list);
		assertEquals(4, grid.getAdapter().getCount());
		View clothing = row(grid, 0);
		assertEquals("Clothing", text(clothing, R.id.tv_grid_title));
		clothing.performClick();
		CategoryListingActivity stores = follow(CategoryListingActivity.class);
		ListView list = list(stores, R.id.lv_category_listing);
		// The first category lists two stores; the second of them has retailer id 104.
		assertEquals(2, list.getAdapter().getCount());
		View outlet = row(list, 1);
		assertEquals("Fashion Outlet", text(outlet, R.id.tv_featured_title));
		outlet.performClick();
		Intent details = nextStarted();
		assertEquals("104", details.getStringExtra("retailer_id"));
		// The started screen also gets the category page number, 2.
		assertEquals(2, details.getIntExtra("page", -1));
		outlet.findViewById(R.id.tv_cash_back).performClick();
		// Entering the address that logIn stores links the click to user id 7, though no login was
		// written in this test.
		submitEmail("asha@mail.example");
		assertEquals("http://www.shop-rewards.example/go/104?click=1023", openedLink());
		assertEquals("7", server.table("clicks").getJSONObject(22).getString("customers_id"));
	}

	@Test
	public void leavingACategoryWhileItLoadsClosesItsDialog() {
		leaveWhileLoading(CategoryListingActivity.class, new Intent(app, CategoryListingActivity.class).putExtra("cat_id", "1")
				.putExtra("cat_name", "Clothing"), R.id.lv_category_listing);
	}

	@Test
	public void aCategoryWithoutStoresSaysSo() {
		CategoryListingActivity stores = start(CategoryListingActivity.class,
				new Intent(app, CategoryListingActivity.class).putExtra("cat_id", "18").putExtra("cat_name", "Jewellery"));
		// A category with no stores shows the empty text and hides the list.
		await("the empty text", () -> stores.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, stores.findViewById(R.id.lv_category_listing).getVisibility());
	}

	@Test
	public void couponsCopyTheCodeShopAndSeeAllOfTheStore() throws Exception {
		GridView list = page(3, R.id.gv_home_list);
		assertEquals(4, list.getAdapter().getCount());
		View shirts = row(list, 0);
		assertEquals("Flat 20% off on shirts", text(shirts, R.id.tv_featured_title));
		assertEquals("Plus 5% Extra Cash", text(shirts, R.id.tv_cashback));
		View shipping = row(list, 1);
		assertEquals("Plus Rs 50 Extra Cash", text(shipping, R.id.tv_cashback));
		// A row with a code hides shop now; a row whose code is NO COUPON hides copy code.
		assertEquals("a code shows copy, not shop now", View.GONE, shirts.findViewById(R.id.btn_shop_now).getVisibility());
		assertEquals("NO COUPON shows shop now", View.GONE, shipping.findViewById(R.id.btn_copy_code).getVisibility());

		logIn();
		shirts.findViewById(R.id.btn_copy_code).performClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copying puts the code on the clipboard and also opens the tracking link.
		assertEquals("SHIRT20", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("http://www.shop-rewards.example/go/101?click=1023", openedLink());
		shipping.findViewById(R.id.btn_shop_now).performClick();
		assertEquals("http://www.shop-rewards.example/go/101?click=1024", openedLink());

		// See all opens that store's deals with its id and title; a click on the fourth row starts
		// a screen for retailer 103.
		row(list, 2).findViewById(R.id.btn_see_all_coupons).performClick();
		Intent all = nextStarted();
		assertEquals(StoreDealsActivity.class.getName(), all.getComponent().getClassName());
		assertEquals("102", all.getStringExtra("retailer_id"));
		assertEquals("Gadget World", all.getStringExtra("title"));
		row(list, 3).performClick();
		assertEquals("103", nextStarted().getStringExtra("retailer_id"));
	}

	@Test
	public void featuredStoresSitUnderTheBannerSlider() {
		GridView list = page(4, R.id.gv_home_list);
		assertEquals(2, list.getAdapter().getCount());
		// The slider sits in the same layout as the grid, and only the featured page fills it.
		AdapterViewFlipper slider = (AdapterViewFlipper) list.getRootView().findViewById(R.id.vf_slider);
		await("the slider", () -> slider.getAdapter() != null);
		assertEquals(View.VISIBLE, slider.getVisibility());
		assertEquals(2, slider.getAdapter().getCount());
		View banner = slider.getAdapter().getView(0, null, slider);
		ImageView image = (ImageView) banner.findViewById(R.id.iv_slider_image);
		await("the first banner", () -> image.getDrawable() instanceof BitmapDrawable);
		Bitmap first = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// Binding the same view to position 1 must replace the first banner's bitmap, not keep it.
		slider.getAdapter().getView(1, banner, slider);
		await("the second banner in the reused view", () -> {
			// Picasso hands on finished images in batches 200 ms apart, by the looper's clock.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != first;
		});
		assertEquals("Fashion Hub", text(row(list, 0), R.id.tv_featured_title));
		// Cash back shows as a percent for one store and as a rupee amount for another; the
		// details screen writes that amount as "Rs. 250".
		assertEquals("10%", text(row(list, 0), R.id.tv_cash));
		View gadgets = row(list, 1);
		assertEquals("Gadget World", text(gadgets, R.id.tv_featured_title));
		assertEquals("Phones, laptops and more", text(gadgets, R.id.tv_featured_desc));
		assertEquals("Rs 250", text(gadgets, R.id.tv_cash));
		gadgets.findViewById(R.id.iv_shop_now).performClick();
		StoreDetailsActivity details = follow(StoreDetailsActivity.class);
		await("store details", () -> text(details.getWindow().getDecorView(), R.id.tv_cash).equals("Rs. 250"));
	}

	@Test
	public void tellAFriendSendsTheReferralLink() {
		logIn();
		MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("page", 5));
		await("tell a friend", () -> main.findViewById(R.id.tv_referral_link) != null);
		// The referral link carries the logged-in user's id, 7.
		String link = "http://www.refshare.example/?ref=7";
		assertEquals(link, text(main.getWindow().getDecorView(), R.id.tv_referral_link));
		main.findViewById(R.id.tv_referral_sms).performClick();
		Intent sms = nextStarted();
		assertTrue(sms.getStringExtra("sms_body").endsWith(" " + link));
		for (int id : new int[] { R.id.tv_referral_whatsapp, R.id.tv_referral_email, R.id.tv_referral_share }) {
			main.findViewById(id).performClick();
			// The three share buttons each start a chooser whose inner intent is ACTION_SEND, with
			// text ending in the link.
			Intent send = (Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + link));
		}
		// With checkActivities on, a startActivity that no installed app resolves throws, so the
		// SMS button falls back to its no-app toast.
		shadowOf(app).checkActivities(true);
		main.findViewById(R.id.tv_referral_sms).performClick();
		assertEquals("No messaging app found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dbAdapterReplacesATablesRows() throws Exception {
		DBAdapter db = new DBAdapter(app);
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		for (String id : new String[] { "1", "2" }) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("retailer_id", id);
			row.put("img_path", "http://www.shop-rewards.example/images/w" + id + ".png");
			row.put("cash_back", "5%");
			row.put("title", "Store " + id);
			rows.add(row);
		}
		db.insertTopWebsites(rows);
		// Each insert replaces the whole table rather than appending, so only the second store
		// remains.
		db.insertTopWebsites(new ArrayList<HashMap<String, String>>(rows.subList(1, 2)));
		ArrayList<HashMap<String, String>> kept = db.getTopWebsites();
		assertEquals(1, kept.size());
		assertEquals("Store 2", kept.get(0).get("title"));
		// Stored image paths keep only the file name from the URL.
		assertEquals("w2.png", kept.get(0).get("img_path"));
		// Inserting an empty list empties the table.
		db.insertTopWebsites(new ArrayList<HashMap<String, String>>());
		assertEquals(0, db.getTopWebsites().size());
	}
}
