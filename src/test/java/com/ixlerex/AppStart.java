/*
 * Prints the home screen's action bar title, every page title, and each row of the two lists shown
 * first, once SplashActivity has led to MainActivity.
 */
package com.ixlerex;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command: launches SplashActivity as the Android host would, follows it to
 * MainActivity with the stand-in server running, and prints what the home screen shows.
 */
public class AppStart extends AppTestBase {

	@Test
	public void launch() {
		start(SplashActivity.class);
		System.out.println("SplashActivity shown, waiting for the home screen...");
		// SplashActivity asks for the next screen itself; peek leaves that request in place for
		// follow to take.
		await("the home screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		MainActivity main = follow(MainActivity.class);
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_main);
		System.out.println(main.getClass().getSimpleName() + ": " + main.getSupportActionBar().getTitle());
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			System.out.println("  page " + page + ": " + pager.getAdapter().getPageTitle(page));
		}
		// Each entry: the list's id, then the two text views printed for every row, joined by " -
		// ".
		int[][] lists = { { R.id.lv_top_websites, R.id.tv_featured_title, R.id.tv_offers },
				{ R.id.lv_top_offers, R.id.tv_network, R.id.tv_diff } };
		for (int[] list : lists) {
			ListView view = list(main, list[0]);
			System.out.println(main.getResources().getResourceEntryName(list[0]) + ":");
			for (int i = 0; i < view.getAdapter().getCount(); i++) {
				android.view.View row = row(view, i);
				System.out.println("  " + ((TextView) row.findViewById(list[1])).getText() + " - "
						+ ((TextView) row.findViewById(list[2])).getText());
			}
		}
	}
}
