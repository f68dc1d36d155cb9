/*
 * Base for every test class: Robolectric runs each screen in the JVM, while the helpers here wait
 * on the main looper for replies made on background threads. Screens are started through
 * ActivityController, the intents the app starts are taken from the application's shadow, and
 * follow turns such an intent into a running screen. The remaining helpers read, type into and
 * search views by id.
 */
package com.ixlerex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlerex.stub.StubServer;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the stand-in server afresh for every test and drives screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * A new server for each test, so rows added in one test never reach the next.
	 */
	protected StubServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds; background work runs on real threads. */
	protected static void await(String what, BooleanSupplier condition) {
		// 300 rounds of 50 ms give a condition about 15 seconds; each round first runs the
		// main-thread work posted so far, such as an AsyncTask's onPostExecute.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Reached only when the condition never held, failing the test with what it waited for.
		assertTrue("timed out waiting for " + what, false);
	}

	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
		// setup brings the screen up to resumed, and visible attaches its window so lookups
		// through the decor view find its views.
		return controller.setup().visible().get();
	}

	protected <T extends Activity> T start(Class<T> screen) {
		return start(screen, new Intent(app, screen));
	}

	/**
	 * Opens the screen while the stand-in server is held, so that its loading dialog shows, leaves
	 * it, then lets the late reply reach the left screen's list.
	 */
	protected <T extends Activity> void leaveWhileLoading(Class<T> screen, Intent intent, int listId) {
		ActivityController<T> controller;
		// While this block holds the server's monitor the reply to the screen's request cannot be
		// sent, so the loading dialog is still up when the screen is destroyed.
		synchronized (server) {
			controller = Robolectric.buildActivity(screen, intent).setup();
			android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			controller.pause().stop().destroy();
			assertTrue("the loading dialog goes with the screen", !loading.isShowing());
		}
		// Once the monitor is released the reply arrives, and the wait passes only when the
		// destroyed screen's list has its adapter, with no crash on the way.
		await("the late reply", () -> ((ListView) controller.get().findViewById(listId)).getAdapter() != null);
	}

	/** Opens the screen that the app last asked for, as the Android host would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow(Class<T> expected) {
		Intent next = nextStarted();
		assertTrue("expected " + expected.getName() + " but got " + next, next != null
				&& expected.getName().equals(next.getComponent().getClassName()));
		return start(expected, next);
	}

	protected Intent nextStarted() {
		// Idling first lets startActivity calls posted to the looper happen;
		// getNextStartedActivity then removes the intent it returns, unlike peek.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/** The tracking link that smart login answered, opened through the "Open with" chooser. */
	protected String openedLink() {
		// peek does not consume, so nextStarted can still take the chooser.
		await("the tracking link", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent chooser = nextStarted();
		assertTrue(Intent.ACTION_CHOOSER.equals(chooser.getAction()));
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString();
	}

	/** Answers the smart-login dialog that asks for an e-mail. */
	protected static android.app.Dialog submitEmail(String email) {
		android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((EditText) ask.findViewById(R.id.edt_email)).setText(email);
		ask.findViewById(R.id.btn_submit).performClick();
		return ask;
	}

	protected void logIn() {
		// These three preference values are what the app reads as a logged-in user, with user id
		// 7.
		app.getSharedPreferences("user_pref", 0).edit().putString("login", "1").putString("str_user_id", "7")
				.putString("str_user_email", "asha@mail.example").commit();
	}

	/** The screen's list, once its adapter has been set. */
	protected static ListView list(Activity screen, int id) {
		ListView list = (ListView) screen.findViewById(id);
		await("the list", () -> list.getAdapter() != null);
		return list;
	}

	/** The list's row at the position, made by the screen's own adapter. */
	protected static View row(AdapterView<?> list, int position) {
		// A null convertView makes the adapter build a fresh row, with the adapter's own click
		// listeners attached.
		return list.getAdapter().getView(position, null, list);
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static void type(View parent, int id, String text) {
		((EditText) parent.findViewById(id)).setText(text);
	}

	/** True when a visible text view under the root shows the text, e.g. a Crouton alert. */
	protected static boolean shows(View root, String text) {
		// Depth-first search using contains, not equals, so part of an alert's text is enough.
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
			return true;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				if (shows(((ViewGroup) root).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
