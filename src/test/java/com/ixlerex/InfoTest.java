/*
 * Checks the info screens reached from the home screen's menu: the contact form, which builds an
 * e-mail intent, and the about and member stories pages, whose HTML ends up in a WebView. fromMenu
 * opens a fresh home screen, picks a menu item and follows the screen that item starts. shownPage
 * waits for the HTML that was handed to the WebView and returns it.
 */
package com.ixlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Spinner;

import org.junit.Test;

/** Contact us, and the about and member stories pages. */
public class InfoTest extends AppTestBase {

	private <T extends Activity> T fromMenu(int item, Class<T> screen) {
		MainActivity main = start(MainActivity.class);
		shadowOf(main).clickMenuItem(item);
		return follow(screen);
	}

	@Test
	public void contactBuildsTheEmailAndRefusesTheSubjectPrompt() {
		ContactActivity contact = fromMenu(R.id.action_contact, ContactActivity.class);
		contact.findViewById(R.id.btnSubmit).performClick();
		await("the subject alert", () -> shows(contact.getWindow().getDecorView(), "Oops! Choose e-mail subject"));
		// With no subject chosen, the submit only raises the alert, so finding nothing started
		// shows that no e-mail intent went out.
		assertNull(shadowOf(app).peekNextStartedActivity());

		type(contact.getWindow().getDecorView(), R.id.et_name, "Asha");
		type(contact.getWindow().getDecorView(), R.id.et_comment, "Where is my cashback?");
		((Spinner) contact.findViewById(R.id.spinner_subject)).setSelection(2);
		// Waits until the spinner reports position 2 before submitting; that position is the one
		// the subject check below expects as "Rewards: Tracking".
		await("the subject", () -> ((Spinner) contact.findViewById(R.id.spinner_subject)).getSelectedItemPosition() == 2);
		contact.findViewById(R.id.btnSubmit).performClick();
		// The started intent carries the e-mail intent in EXTRA_INTENT, the way a chooser made by
		// Intent.createChooser does, so the e-mail is read from that extra.
		Intent email = (Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", email.getType());
		assertEquals("Rewards: Tracking", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// Only the first line and the end of the body are fixed here; any fields between the name
		// and the comment are not checked.
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("Full Name : Asha\n"));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith("Comment : Where is my cashback?"));
	}

	private String shownPage(Activity screen) {
		WebView web = (WebView) screen.findViewById(R.id.webview);
		// The page arrives asynchronously, so this waits for the first loadDataWithBaseURL; only
		// the data of the latest such call is returned.
		await("the page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void aboutUsShowsTheAboutPartOfThePage() {
		String page = shownPage(fromMenu(R.id.action_about, StaticContentActivity.class));
		assertTrue(page.contains("We pay you cashback on what you buy"));
		// Only the about part of the served page may be shown, so sidebar and footer text must be
		// gone.
		assertFalse(page.contains("Sidebar"));
		assertFalse(page.contains("Footer"));
	}

	@Test
	public void memberStoriesShowTheStorySections() {
		MemberStoriesActivity stories = fromMenu(R.id.action_stories, MemberStoriesActivity.class);
		assertEquals("Member Stories", stories.getSupportActionBar().getTitle().toString());
		String page = shownPage(stories);
		assertTrue(page.contains("Asha earned 150 on her first order."));
		assertTrue(page.contains("<section"));

		// "/no-such-page" is neither a stored page nor the API path, so StubServer answers it with
		// 404; the screen still loads a page, just one without sections.
		MemberStoriesActivity missing = start(MemberStoriesActivity.class,
				new Intent(app, MemberStoriesActivity.class).putExtra("url", "http://www.shop-rewards.example/no-such-page"));
		assertFalse("a page that fails to download shows no stories", shownPage(missing).contains("<section"));
	}
}
