/*
 * Builds the home screen from a ViewPager whose adapter makes each page's fragment on demand, then
 * sends menu and search dialog choices on to other screens through intents. The "page" extra picks
 * the opening page, and the About and Member Stories screens are handed the page showing at that
 * moment. Push registration is asked for in onCreate and is skipped once the registrar reports the
 * device as registered on the server.
 */
package com.ixlerex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;
import com.ixlerex.fragment.HomeListFragment;
import com.ixlerex.fragment.TellFriendFragment;
import com.ixlerex.fragment.TopOffersFragment;
import com.ixlerex.fragment.TopWebsitesFragment;

/**
 * The home screen: a pager over the six home pages, opened at the "page" extra, and the menu
 * that leads to every other screen. Registers the device for push on the first start.
 */
public class MainActivity extends ActionBarActivity {

	private ActionBar mActionBar;
	private ViewPager vp_main;
	private String about_url = "http://www.shop-rewards.example/about-us";
	private String stories_url = "http://www.shop-rewards.example/member-stories";
	/**
	 * Page titles in pager order; the array's length is the page count, so it must stay in step
	 * with the switch in getItem.
	 */
	private String[] titles = { "Top Websites", "Top Offers", "Categories", "Coupons", "Featured", "Tell a Friend" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mActionBar = getSupportActionBar();
		// The colour resource is read as a string and parsed, so it must hold a form
		// Color.parseColor accepts, such as #RRGGBB, or onCreate throws IllegalArgumentException.
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getString(R.color.actionbar_bg_color))));

		vp_main = (ViewPager) findViewById(R.id.vp_main);
		vp_main.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Pages 2 to 4 share one fragment class and differ only in the action string,
				// which that fragment appends to its request URL; position 5 falls to default.
				switch (position) {
				case 0:
					return new TopWebsitesFragment();
				case 1:
					return new TopOffersFragment();
				case 2:
					return HomeListFragment.newInstance("fetchCategories");
				case 3:
					return HomeListFragment.newInstance("fetchCoupons");
				case 4:
					return HomeListFragment.newInstance("fetchFeatured");
				default:
					return new TellFriendFragment();
				}
			}

			@Override
			public int getCount() {
				return titles.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				// position always lies in 0 to 5 here, because the pager asks only for positions
				// below getCount.
				return titles[position];
			}
		});
		// Without a "page" extra the pager opens on page 0.
		vp_main.setCurrentItem(getIntent().getIntExtra("page", 0));

		// The check runs on every onCreate, so registration is requested until the registrar marks
		// the device registered on the server.
		if (!GCMRegistrar.isRegisteredOnServer(this)) {
			GCMRegistrar.register(this, GCMIntentService.SENDER_ID);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, known or not, reaches return true, so the menu event always counts as
		// handled.
		switch (item.getItemId()) {
		case R.id.action_search:
			showSearch();
			break;
		case R.id.action_mybux:
			startActivity(new Intent(this, MyBuxActivity.class));
			break;
		case R.id.action_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.id.action_contact:
			startActivity(new Intent(this, ContactActivity.class));
			break;
		case R.id.action_about:
			Intent i_about = new Intent(this, StaticContentActivity.class);
			// The page showing now goes along as "page", together with the content URL.
			i_about.putExtra("page", vp_main.getCurrentItem());
			i_about.putExtra("url", about_url);
			startActivity(i_about);
			break;
		case R.id.action_stories:
			Intent i_stories = new Intent(this, MemberStoriesActivity.class);
			i_stories.putExtra("page", vp_main.getCurrentItem());
			i_stories.putExtra("url", stories_url);
			i_stories.putExtra("title", "Member Stories");
			startActivity(i_stories);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * One text field: "Stores" searches the stores, "Prices" compares the prices of a product.
	 */
	public void showSearch() {
		// The field is final so both listeners read its text when a button is pressed; an empty
		// field is sent as an empty string.
		final EditText edt_search = new EditText(this);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Search");
		alert.setView(edt_search);
		alert.setPositiveButton("Stores", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(MainActivity.this, SearchActivity.class);
				i.putExtra("key", edt_search.getText().toString());
				startActivity(i);
			}
		});
		alert.setNeutralButton("Prices", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(MainActivity.this, PriceComparisionActivity.class);
				// The prices screen reads the query under "strSearch", while the stores screen
				// gets it under "key".
				i.putExtra("strSearch", edt_search.getText().toString());
				startActivity(i);
			}
		});
		alert.create().show();
	}
}
