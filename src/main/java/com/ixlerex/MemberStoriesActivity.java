/*
 * Fetches the page named by the url extra with Jsoup, keeps only its section elements, sanitizes
 * them and shows them inside a fixed HTML shell in a WebView. onCreate reads the extras, sets up
 * the action bar and WebView, and starts LoadData only when a network connection is active;
 * otherwise it offers the wireless settings. LoadData shows a non-cancelable progress dialog,
 * downloads and selects off the UI thread, then builds the page and closes the dialog on the UI
 * thread.
 */
package com.ixlerex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.webkit.WebView;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

/**
 * @usage: This activity shows the sections of the page given by the "url"
 *         extra in a web view
 * 
 */
public class MemberStoriesActivity extends ActionBarActivity {

	/**
	 * Created in LoadData.onPreExecute and cancelled in onPostExecute; it stays null until a load
	 * starts.
	 */
	private ProgressDialog dialog;
	private ConnectivityManager cm;
	private int page;
	private String str_url;
	private String str_title;
	private ActionBar mActionBar;
	private WebView webView;
	private String primeDiv = "body-content";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_static_content);

		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		mActionBar = getSupportActionBar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar()
				.setBackgroundDrawable(
						new ColorDrawable(Color.parseColor(getString(R.color.actionbar_bg_color))));

		Bundle b = getIntent().getExtras();
		// getExtras returns null when the intent carries no extras, so callers must always supply
		// url and title.
		page = b.getInt("page");
		str_url = b.getString("url");
		str_title = b.getString("title");

		getSupportActionBar().setTitle(str_title);
		webView = (WebView) findViewById(R.id.webview);
		// JavaScript is needed for the inline jQuery handler that toggles answers in the built
		// page.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		// All three checks are needed because getActiveNetworkInfo returns null when no network is
		// active.
		if (cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected()) {
			new LoadData().execute();
		}

		else
			showAlert();

	}

	/**
	 * This function is used to display internet connectivity alert dialog
	 * 
	 */
	public void showAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Verifying Network Connectivity");
		alert.setMessage("You need Internet Connection to proceed further.\nDo you wish to enable it now ? ");
		alert.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						Intent networkIntent = new Intent(
								Settings.ACTION_WIRELESS_SETTINGS);
						startActivity(networkIntent);
					}
				});

		alert.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						android.os.Process.killProcess(android.os.Process
								.myPid());
						Intent homeIntent = new Intent(Intent.ACTION_MAIN);
						homeIntent.addCategory(Intent.CATEGORY_HOME);
						homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(homeIntent);
						finish();
					}
				});
		AlertDialog dialog = alert.create();
		dialog.show();
	}

	/**
	 * This task downloads the page and extracts its section elements
	 * 
	 */
	private class LoadData extends AsyncTask<Void, Elements, Elements> {
		String html = new String();
		/**
		 * doc stays null when the download throws, and doInBackground then falls back to an empty
		 * result.
		 */
		Document doc = null;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(MemberStoriesActivity.this);
			dialog.setCancelable(false);
			dialog.setMessage("Loading");
			dialog.show();
		}

		@Override
		protected Elements doInBackground(Void... params) {
			Elements alldivs;
			try {
				// The timeout is in milliseconds, so the fetch waits up to 100 seconds; an
				// IOException is only logged and leaves doc null.
				doc = Jsoup.connect(str_url).timeout(100000).get();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				// When doc is null, select throws and the catch yields an empty Elements, so
				// onPostExecute receives an empty list rather than null.
				alldivs = doc.select("section");
			} catch (NullPointerException e) {
				alldivs = doc == null ? new Elements() : doc.select("section[class=\"span9 stories\"]");
			}
			return alldivs;
		}

		@Override
		protected void onPostExecute(Elements result) {

			// outerHtml joins every selected section. clean keeps the relaxed whitelist plus
			// section tags and the id, class and style attributes on all tags, and drops scripts
			// from the fetched page. With no sections the body is empty.
			String sections = Jsoup.clean(result.outerHtml(), Whitelist
					.relaxed().addTags("section")
					.addAttributes(":all", "id", "class", "style"));

			// Wraps the cleaned sections in a page styled for the stories and grey-box classes.
			// Its script, loaded from the bundled assets, hides all answers when a question link
			// is clicked and shows the one whose id matches, unless that one was already visible.
			String strContent = "<!DOCTYPE HTML>"
					+ "<html>"
					+ "<head>"
					+ "<style> "
					+ "@font-face { font-family: 'RobotoCondensed'; src: url('file:///android_asset/fonts/RobotoCondensed-Regular.ttf'); } "
					+ " body { font-family:'RobotoCondensed'; font-size:15px; color:rgb(78, 78, 78); max-width: 100%; width:auto; height: auto; padding:10px; } "
					+ " .title { background: none repeat scroll 0 0 #eeeeee; border-radius: 5px; box-shadow: 0 0 12px 0 #dbdbdb inset; height: 24px; padding: 7px 0 5px 10px; text-transform: uppercase; width: 99%; font-size:15px;} "
					+ " .stories li { border: 1px solid #ccc; border-radius: 5px; color: #606060; display: inline-block; margin: 15px 0; padding: 10px; width: 98%; font-size:15px;} "
					+ " .stories li:nth-child(2n) { background: none repeat scroll 0 0 #f6f3f9; font-size:15px;} p { text-align: justify; color: #606060; } "
					+ " .grey-box { background: none repeat scroll 0 0 #f1f1f1;  border: 1px solid #999; border-radius: 10px;  box-shadow: 0 0 12px 0 #dbdbdb inset;  display: inline-block; margin: 20px 0; padding: 10px; width: 98%; } .row-fluid .span6 { width: 100%; } #contact-form select { background-image: -moz-linear-gradient(90deg, rgb(181, 181, 181) 0%, rgb(222, 222, 222) 100%); border-radius: 5px; box-shadow: 0 1px 3px 0 rgba(0, 0, 0, 0.118), 0 1px 0 0 rgba(255, 255, 255, 0.314) inset; } .row-fluid .span12 { width: 100%; } input.button { background: none repeat scroll 0 0 #f88e20; box-shadow: 1px 1px 1px #777; color: #fff !important; float: right; padding: 4px 18px; text-align: center; text-transform: uppercase; width: 120px; } #question a { font-weight:bold; }"
					+ "</style>"
					+ "<script type = 'text/javascript' src='file:///android_asset/js/jquery-1.7.2.min.js'></script>"
					+ "<script type = text/javascript>"
					+ "$(document).ready(function(){ "
					+ "$('#question a').click(function(event) { var id=event.target.id; var ans_style = $('#answers'+id).css('display'); $('.answers').hide(); if(ans_style=='none') { $('#answers'+id).show(); } }); "
					+ "}); "
					+ "</script>"
					+ "</head>"
					+ "<body>"
					+ sections
					+ "</body>" + "</html>";

			// The page is loaded as a string rather than by URL, so the WebView never requests
			// str_url itself.
			webView.loadDataWithBaseURL(null, strContent, "text/html",
					"utf-8", null);
			// Runs on the UI thread after the page is handed to the WebView; the dialog was made
			// non-cancelable, so this is the only place it closes.
			dialog.cancel();
		}
	}

	/**
	 * This function is used to override actionbar home button press
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so no menu selection reaches the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	/**
	 * This function is used to override onBackPressed method and close the
	 * activity
	 * 
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();

	}
}
