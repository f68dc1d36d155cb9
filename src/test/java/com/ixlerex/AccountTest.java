/*
 * Drives the account screens against the server that AppTestBase starts, logging in by writing the
 * user preferences. Each test reaches a screen either by menu clicks taken up with follow, or by
 * starting it directly, then checks visible text, the intents the app starts and the rows the
 * server stored. Alerts are waited for and then expired in turn, because a later alert in the same
 * test needs the earlier one gone.
 */
package com.ixlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** My Bux, the payment requests, the click history and the settings. */
public class AccountTest extends AppTestBase {

	/**
	 * Balance text starting with "Rs" marks that the server's reply has been bound, so callers can
	 * read the tables at once.
	 */
	private MyBuxActivity myBux() {
		logIn();
		MainActivity main = start(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.action_mybux);
		MyBuxActivity myBux = follow(MyBuxActivity.class);
		await("the balances", () -> text(myBux.getWindow().getDecorView(), R.id.tv_cash_available).startsWith("Rs"));
		return myBux;
	}

	/** The first cell of every row of the table, header included. */
	private static String firstColumn(Activity screen, int tableId) {
		TableLayout table = (TableLayout) screen.findViewById(tableId);
		StringBuilder cells = new StringBuilder();
		for (int i = 0; i < table.getChildCount(); i++) {
			// Row 0 is the header, so a table with two data rows reads like "Id,8,9".
			cells.append(i == 0 ? "" : ",").append(((TextView) ((TableRow) table.getChildAt(i)).getChildAt(0)).getText());
		}
		return cells.toString();
	}

	/** Waits for the Crouton alert, then lets it expire so the next one can show. */
	private static void assertAlert(Activity screen, String message) {
		await("the alert " + message, () -> shows(screen.getWindow().getDecorView(), message));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	@Test
	public void myBuxShowsBalancesTablesTabsAndPaymentOptions() {
		MyBuxActivity myBux = myBux();
		View screen = myBux.getWindow().getDecorView();
		assertEquals("Rs 150.00", text(screen, R.id.tv_cash_available));
		assertEquals("Rs 120.00", text(screen, R.id.tv_cash_pending));
		// The all tab lists three stores; the confirmed and pending tabs below split them two and
		// one.
		assertEquals("Store Name,Fashion Hub,Gadget World,Book Nook", firstColumn(myBux, R.id.scrollable_part));
		assertEquals("Id,8,9", firstColumn(myBux, R.id.scrollable_part_referal));
		assertEquals("Id,7", firstColumn(myBux, R.id.scrollable_part_payment));

		myBux.findViewById(R.id.tab1_btn_confirmed).performClick();
		assertEquals("Store Name,Fashion Hub,Book Nook", firstColumn(myBux, R.id.scrollable_part));
		myBux.findViewById(R.id.tab1_btn_pending).performClick();
		assertEquals("Store Name,Gadget World", firstColumn(myBux, R.id.scrollable_part));
		myBux.findViewById(R.id.tab2_btn_confirmed).performClick();
		assertEquals("Id,8", firstColumn(myBux, R.id.scrollable_part_referal));
		myBux.findViewById(R.id.tab2_btn_pending).performClick();
		assertEquals("Id,9", firstColumn(myBux, R.id.scrollable_part_referal));
		myBux.findViewById(R.id.tab2_btn_all).performClick();
		assertEquals("Id,8,9", firstColumn(myBux, R.id.scrollable_part_referal));
		// Switching the referral tabs leaves the store table on the tab last chosen for it,
		// pending here.
		assertEquals("Store Name,Gadget World", firstColumn(myBux, R.id.scrollable_part));

		myBux.findViewById(R.id.btn_request_payment).performClick();
		await("the payment options", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.ll_radio) != null);
		LinearLayout options = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.ll_radio);
		// The radio group is the last child of the options layout, and it holds six choices.
		RadioGroup group = (RadioGroup) options.getChildAt(options.getChildCount() - 1);
		assertEquals(6, group.getChildCount());
		assertEquals("Mobile Recharge", ((RadioButton) group.getChildAt(1)).getText().toString());
		// Choosing the option at index 1 starts the mobile recharge screen and finishes My Bux.
		group.getChildAt(1).performClick();
		assertEquals(MobileRechargeActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(myBux.isFinishing());
	}

	/**
	 * Each row: the payment screen, the fields typed into, and the alert expected when the first
	 * of those fields is empty.
	 */
	private static final Object[][] PAYMENTS = {
			{ MobileRechargeActivity.class, new int[] { R.id.edt_mobile_name }, "Oops! Please enter mobile name." },
			{ DatacardRechargeActivity.class, new int[] { R.id.edt_data_card_number }, "Oops! Please enter data card number." },
			{ DTHRechargeActivity.class, new int[] { R.id.edt_dth_cust_id }, "Oops! Please enter DTH customer ID." },
			{ SmartCardActivity.class, new int[] { R.id.edt_total_approved_cash }, "Oops! Please enter Total approved cash." },
			{ DonateCharityActivity.class, new int[] { R.id.edt_amount }, "Oops! Please enter amount." } };

	private static final int[] BANK_FIELDS = { R.id.edt_account_holder, R.id.edt_account_number,
			R.id.edt_verify_account_number, R.id.edt_name_bank, R.id.bank_branch, R.id.edt_ifsc_code };

	/** Picks the first operator where the screen has a list of operators. */
	private static void chooseOperator(Activity screen) {
		Spinner operator = (Spinner) screen.findViewById(R.id.spn_operator);
		if (operator != null) {
			// Position 0 counts as no operator, as the other payment test shows by expecting the
			// select-operator alert when the spinner is left alone.
			operator.setSelection(1);
			await("the operator", () -> operator.getSelectedItemPosition() == 1);
		}
	}

	private Intent requestPayment(Activity screen) {
		screen.findViewById(R.id.btn_request_payment).performClick();
		// Either outcome ends the wait: a started screen on success, or an alert whose text holds
		// "Oops" on refusal, in which case nextStarted returns null.
		await("the reply", () -> shadowOf(app).peekNextStartedActivity() != null || shows(screen.getWindow().getDecorView(), "Oops"));
		return nextStarted();
	}

	@Test
	public void eachPaymentRequestIsPostedAndConfirmedInMyBux() throws Exception {
		myBux();
		BankTransferActivity bank = start(BankTransferActivity.class);
		for (int id : BANK_FIELDS) {
			// Both account number fields get the same value so they match; the other fields get
			// plain text.
			type(bank.getWindow().getDecorView(), id, id == R.id.edt_account_number || id == R.id.edt_verify_account_number ? "12345" : "Asha Bank");
		}
		// The amount field starts at the available balance.
		assertEquals("150.00", text(bank.getWindow().getDecorView(), R.id.edt_total_approved_cash));
		type(bank.getWindow().getDecorView(), R.id.edt_total_approved_cash, "1000");
		// 1000 is more than the 150.00 available, so nothing is started.
		assertNull("more than the balance is refused", requestPayment(bank));
		assertAlert(bank, "Oops! Please enter Product Name.");
		type(bank.getWindow().getDecorView(), R.id.edt_total_approved_cash, "40");
		Intent confirmed = requestPayment(bank);
		assertEquals("1", confirmed.getStringExtra("payment_response"));
		MyBuxActivity myBux = start(MyBuxActivity.class, confirmed);
		assertAlert(myBux, "Payment request has been submitted successfully");
		// 150.00 less the 40.00 just requested gives 110.00.
		await("the new balance", () -> text(myBux.getWindow().getDecorView(), R.id.tv_cash_available).equals("Rs 110.00"));

		for (Object[] payment : PAYMENTS) {
			Activity screen = start(((Class<?>) payment[0]).asSubclass(Activity.class));
			for (int id : (int[]) payment[1]) {
				type(screen.getWindow().getDecorView(), id, "98765");
			}
			// Only the screens that have an amount field get one typed in.
			for (int id : new int[] { R.id.edt_recharge_amount, R.id.edt_amount }) {
				if (screen.findViewById(id) != null) {
					type(screen.getWindow().getDecorView(), id, "10");
				}
			}
			chooseOperator(screen);
			Intent next = requestPayment(screen);
			assertEquals(payment[0].toString(), MyBuxActivity.class.getName(), next.getComponent().getClassName());
		}
		JSONArray payments = server.table("payments");
		// The one row the server starts with, plus the bank request, plus the five from the loop
		// makes seven; index 1 is the bank request and index 6 the charity one.
		assertEquals(7, payments.length());
		assertEquals("Bank account", payments.getJSONObject(1).getString("payment_type"));
		assertEquals("40.00", payments.getJSONObject(1).getString("approved_cash"));
		assertEquals("Charity", payments.getJSONObject(6).getString("payment_type"));
	}

	@Test
	public void paymentScreensReportTheFirstEmptyFieldAndAMismatchedAccount() {
		BankTransferActivity bank = start(BankTransferActivity.class);
		bank.findViewById(R.id.btn_request_payment).performClick();
		assertAlert(bank, "Oops! Please enter Account Holder name.");
		type(bank.getWindow().getDecorView(), R.id.edt_account_holder, "Asha");
		type(bank.getWindow().getDecorView(), R.id.edt_account_number, "12345");
		type(bank.getWindow().getDecorView(), R.id.edt_verify_account_number, "12354");
		bank.findViewById(R.id.btn_request_payment).performClick();
		assertAlert(bank, "Oops! Account Number and Verify Account Number are not equal.");
		// For each screen the first required field is blanked and its message expected; screens
		// with an operator list then get the field filled and must still ask for an operator.
		for (Object[] payment : PAYMENTS) {
			Activity screen = start(((Class<?>) payment[0]).asSubclass(Activity.class));
			for (int id : (int[]) payment[1]) {
				type(screen.getWindow().getDecorView(), id, "");
			}
			screen.findViewById(R.id.btn_request_payment).performClick();
			assertAlert(screen, (String) payment[2]);
			if (screen.findViewById(R.id.spn_operator) != null) {
				for (int id : (int[]) payment[1]) {
					type(screen.getWindow().getDecorView(), id, "98765");
				}
				screen.findViewById(R.id.btn_request_payment).performClick();
				assertAlert(screen, "Oops! Please select operator.");
			}
		}
		// Only the row the server starts with remains, so no refused request reached it.
		assertEquals(1, server.table("payments").length());
	}

	@Test
	public void clickHistoryPagesAndANoteIsSaved() throws Exception {
		MyBuxActivity myBux = myBux();
		// post_paging is set to 60 before the history opens; after the list is scrolled to its end
		// the test expects 40.
		app.getSharedPreferences("paging", 0).edit().putInt("post_paging", 60).commit();
		myBux.findViewById(R.id.btn_click_history).performClick();
		MyClickHistoryActivity history = follow(MyClickHistoryActivity.class);
		ListView list = list(history, R.id.lv_click_history);
		// The first page shows 20 rows; scrolling to row 19 loads two more, for 22.
		assertEquals(20, list.getAdapter().getCount());
		View first = row(list, 0);
		assertEquals("1001", text(first, R.id.tv_click_number));
		assertEquals("Gadget World", text(first, R.id.tv_store_name));
		assertEquals("Add Note", text(first, R.id.tv_add_note));

		list.setSelection(19);
		await("the next page", () -> list.getAdapter().getCount() == 22);
		assertTrue("the list stays where it was", list.getFirstVisiblePosition() > 0);
		await("the page after, asked for while the list stays at its end",
				() -> app.getSharedPreferences("paging", 0).getInt("post_paging", 0) == 40);

		// The row was built before paging, yet its Add Note still opens the note form and closes
		// the history screen.
		first.findViewById(R.id.tv_add_note).performClick();
		assertTrue(history.isFinishing());
		AddNotesActivity notes = follow(AddNotesActivity.class);
		View form = notes.getWindow().getDecorView();
		type(form, R.id.edt_order_subtotal, "2500");
		type(form, R.id.edt_order_number, "OD-77");
		notes.findViewById(R.id.btn_add_shopping_note).performClick();
		// Subtotal and order number alone are refused until a product name is typed.
		assertAlert(notes, "Oops! Please enter Product Name.");
		type(form, R.id.edt_product_name, "Phone");
		type(form, R.id.edt_notes, "Bought on sale");
		notes.findViewById(R.id.btn_add_shopping_note).performClick();
		await("the saved note", () -> shadowOf(app).peekNextStartedActivity() != null);
		MyClickHistoryActivity again = follow(MyClickHistoryActivity.class);
		assertAlert(again, "Note added successfully for the click number 1001");
		assertEquals("View Note", text(row(list(again, R.id.lv_click_history), 0), R.id.tv_add_note));
		// Only the first click row got the note; the second still has none.
		assertEquals("Bought on sale", server.table("clicks").getJSONObject(0).getString("notes"));
		assertFalse(server.table("clicks").getJSONObject(1).getString("notes").length() > 0);

		// Click number 9999 is unknown to the server, so saving is refused with the not-saved
		// alert.
		AddNotesActivity unknown = start(AddNotesActivity.class, new Intent(app, AddNotesActivity.class).putExtra("retailer_id", "101")
				.putExtra("click_number", "9999").putExtra("ordersubtotal", "1").putExtra("ordernumber", "2")
				.putExtra("product_name", "Phone").putExtra("notes", ""));
		unknown.findViewById(R.id.btn_add_shopping_note).performClick();
		assertAlert(unknown, "Oops! Note not saved. Please try again.");
	}

	@Test
	public void leavingTheClickHistoryWhileItLoadsClosesItsDialog() {
		logIn();
		leaveWhileLoading(MyClickHistoryActivity.class, new Intent(app, MyClickHistoryActivity.class), R.id.lv_click_history);
	}

	@Test
	public void settingsKeepTheThreeAlertSwitches() {
		// Settings is reached through the home screen's menu; all three switches start on.
		shadowOf(start(MainActivity.class)).clickMenuItem(R.id.action_settings);
		SettingsActivity settings = follow(SettingsActivity.class);
		int[] switches = { R.id.tglbtn_cash_back_alerts, R.id.tglbtn_deals_alerts, R.id.tglbtn_getex_alerts };
		for (int id : switches) {
			assertTrue(((android.widget.CompoundButton) settings.findViewById(id)).isChecked());
		}
		settings.findViewById(R.id.tglbtn_deals_alerts).performClick();
		// Turning the deals switch off stores "0" under strDealsAlerts in user_pref.
		assertEquals("0", app.getSharedPreferences("user_pref", 0).getString("strDealsAlerts", null));
		SettingsActivity reopened = start(SettingsActivity.class);
		// A fresh settings screen reads the stored values back, so only the middle switch is off.
		boolean[] expected = { true, false, true };
		for (int i = 0; i < switches.length; i++) {
			assertEquals(expected[i], ((android.widget.CompoundButton) reopened.findViewById(switches[i])).isChecked());
		}
	}
}
