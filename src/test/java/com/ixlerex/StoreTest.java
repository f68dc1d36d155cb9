/*
 * Checks store details, a store's deal list, store search and price comparison against
 * StubServer's data. The details and deals helpers start a screen for one retailer id, and details
 * also waits until the cashback text is filled. Shopping goes through smartlogin, which records a
 * click and opens its tracking link. Because StubServer numbers each click after the clicks it
 * already holds, the clicks in one test count up from the same first number.
 */
package com.ixlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Store details, a store's deals, searching stores and comparing prices. */
public class StoreTest extends AppTestBase {

	private StoreDealsActivity deals(String retailerId) {
		return start(StoreDealsActivity.class, new Intent(app, StoreDealsActivity.class).putExtra("retailer_id", retailerId));
	}

	private StoreDetailsActivity details(String retailerId) {
		StoreDetailsActivity details = start(StoreDetailsActivity.class,
				new Intent(app, StoreDetailsActivity.class).putExtra("page", 0).putExtra("retailer_id", retailerId));
		// An empty tv_cash means the store detail answer hasn't been shown yet.
		await("store details", () -> text(details.getWindow().getDecorView(), R.id.tv_cash).length() > 0);
		return details;
	}

	@Test
	public void storeDetailsShowCashbackAndConditionsThenShopAndDeals() throws Exception {
		StoreDetailsActivity details = details("101");
		View screen = details.getWindow().getDecorView();
		// StubServer sends the cashback conditions URL-encoded, so finding both plain phrases
		// shows that the app decodes them.
		assertEquals("10%", text(screen, R.id.tv_cash));
		assertTrue(text(screen, R.id.tv_store_cash).contains("Valid on app orders"));
		assertTrue(text(screen, R.id.tv_store_cash).contains("Not on gift cards"));

		details.findViewById(R.id.btn_shop_now).performClick();
		// When no one is logged in, shopping asks first; tapping tv_custom_info_3 goes on to the
		// store, and the click it records carries the login type "thanks".
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_custom_info_3).performClick();
		// The data starts with 22 clicks, and smartlogin numbers a new click 1001 plus the clicks
		// already stored: 1001 + 22 = 1023.
		assertEquals("http://www.shop-rewards.example/go/101?click=1023", openedLink());
		// Index 22 is the click just recorded, appended after the 22 stored ones.
		assertEquals("thanks", server.table("clicks").getJSONObject(22).getString("login_type"));

		details.findViewById(R.id.btn_deals_coupon).performClick();
		StoreDealsActivity deals = follow(StoreDealsActivity.class);
		assertEquals("Fashion Hub - Coupons", deals.getSupportActionBar().getTitle().toString());
		assertEquals(2, list(deals, R.id.lv_store_details).getAdapter().getCount());
	}

	@Test
	public void cashbackWithoutPercentIsInRupees() {
		View screen = details("102").getWindow().getDecorView();
		// A cashback amount without "%" is shown in rupees, and store 102 has no conditions, so
		// the fallback text appears.
		assertEquals("Rs. 250", text(screen, R.id.tv_cash));
		assertEquals("No cashback conditions", text(screen, R.id.tv_store_cash));
	}

	@Test
	public void theEmailDialogRefusesEmptyAndInvalidAddresses() throws Exception {
		StoreDetailsActivity details = details("103");
		details.findViewById(R.id.btn_shop_now).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		EditText email = (EditText) ask.findViewById(R.id.edt_email);
		email.setText("  ");
		ask.findViewById(R.id.btn_submit).performClick();
		// An address of only spaces counts as empty, so the input is trimmed before the empty
		// check.
		assertEquals("Please enter e-mail", ShadowToast.getTextOfLatestToast());
		email.setText("asha@mail");
		ask.findViewById(R.id.btn_submit).performClick();
		assertEquals("Invalid email address", ShadowToast.getTextOfLatestToast());
		assertTrue(ask.isShowing());
		// A refused address keeps the dialog open and records no click, so the table still holds
		// its 22 rows.
		assertEquals(22, server.table("clicks").length());
		email.setText("asha @mail.example");
		ask.findViewById(R.id.btn_submit).performClick();
		assertFalse(ask.isShowing());
		assertEquals("http://www.shop-rewards.example/go/103?click=1023", openedLink());
		// The space inside the typed address is gone in the stored click, so the address is
		// cleaned before it is sent.
		assertEquals("asha@mail.example", server.table("clicks").getJSONObject(22).getString("email"));
	}

	@Test
	public void aStoresDealsCopyCodesShopAndShowImageDeals() throws Exception {
		StoreDealsActivity deals = deals("101");
		ListView list = list(deals, R.id.lv_store_details);
		View shirts = row(list, 0);
		View shipping = row(list, 1);
		// Row 0 has a coupon code, so it offers copying and hides shop now; row 1 has no code, so
		// it shows the opposite buttons.
		assertEquals("Tap to copy coupon code to clipboard", text(shirts, R.id.tv_deals_hint));
		assertEquals(View.GONE, shirts.findViewById(R.id.btn_shop_now).getVisibility());
		assertEquals("No Coupon Required for this offer", text(shipping, R.id.tv_deals_hint));
		assertEquals(View.GONE, shipping.findViewById(R.id.btn_copy_code).getVisibility());

		shirts.findViewById(R.id.btn_copy_code).performClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("SHIRT20", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// Copying a code also starts the shopping flow, which asks for an e-mail because no one is
		// logged in; this test's first click is 1023.
		submitEmail("asha@mail.example");
		assertEquals("http://www.shop-rewards.example/go/101?click=1023", openedLink());

		logIn();
		shipping.findViewById(R.id.btn_shop_now).performClick();
		// Once logged in, shopping opens the link directly, with the test's second click, 1024.
		assertEquals("http://www.shop-rewards.example/go/101?click=1024", openedLink());

		View image = row(list(deals("102"), R.id.lv_store_details), 0);
		assertEquals(View.VISIBLE, image.findViewById(R.id.iv_deal_img).getVisibility());
		assertEquals(View.GONE, image.findViewById(R.id.tv_desc).getVisibility());
		image.findViewById(R.id.iv_deal_img).performClick();
		// A deal with an image shows the image instead of the description, and tapping it opens
		// the link with the third click, 1025.
		assertEquals("http://www.shop-rewards.example/go/102?click=1025", openedLink());
	}

	@Test
	public void aStoreWithoutDealsOffersGoingBack() {
		StoreDealsActivity deals = deals("104");
		await("the empty text", () -> deals.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
		deals.findViewById(R.id.btn_go_back).performClick();
		assertTrue(deals.isFinishing());
	}

	/** Types into the home screen's search field and picks stores or prices. */
	private void search(String key, int button) {
		MainActivity main = start(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.action_search);
		// The search dialog's view is the EditText itself, so the key is typed straight into it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(key);
		// The positive button searches stores and the neutral one compares prices, as the tests
		// below use them.
		dialog.getButton(button).performClick();
	}

	@Test
	public void searchFindsStoresByTheTypedKey() throws Exception {
		search("fash", AlertDialog.BUTTON_POSITIVE);
		SearchActivity found = follow(SearchActivity.class);
		ListView list = list(found, R.id.lv_search_listing);
		// StubServer matches the trimmed key anywhere in a store title, ignoring case, so "fash"
		// finds two stores.
		assertEquals(2, list.getAdapter().getCount());
		View outlet = row(list, 1);
		assertEquals("Fashion Outlet", text(outlet, R.id.tv_title));
		assertEquals("UPTO 6% CASHBACK", text(outlet, R.id.tv_cash_back));
		logIn();
		outlet.findViewById(R.id.btn_shop_now).performClick();
		// This is the test's first click, so it gets 1023 again, now for store 104.
		assertEquals("http://www.shop-rewards.example/go/104?click=1023", openedLink());
		outlet.performClick();
		// Tapping the row itself opens the store's details for retailer 104.
		assertEquals("104", nextStarted().getStringExtra("retailer_id"));

		search("fashion outlet", AlertDialog.BUTTON_POSITIVE);
		ListView outlets = list(follow(SearchActivity.class), R.id.lv_search_listing);
		assertEquals(1, outlets.getAdapter().getCount());
		assertEquals("Fashion Outlet", text(row(outlets, 0), R.id.tv_title));

		search("gadget", AlertDialog.BUTTON_POSITIVE);
		View gadget = row(list(follow(SearchActivity.class), R.id.lv_search_listing), 0);
		// A rupee cashback reads "UPTO Rs 250 CASHBACK" in search results, unlike "Rs. 250" on the
		// details screen.
		assertEquals("UPTO Rs 250 CASHBACK", text(gadget, R.id.tv_cash_back));
	}

	@Test
	public void priceComparisonListsTheTypedProduct() {
		search("galaxy", AlertDialog.BUTTON_NEUTRAL);
		PriceComparisionActivity prices = follow(PriceComparisionActivity.class);
		ListView list = list(prices, R.id.lv_search_listing);
		// Product names are matched ignoring case, so "galaxy" finds two products.
		assertEquals(2, list.getAdapter().getCount());
		View cover = row(list, 1);
		assertEquals("Galaxy Phone Cover", text(cover, R.id.tv_product_title));
		assertEquals("From Rs. 299", text(cover, R.id.tv_product_price));
	}
}
