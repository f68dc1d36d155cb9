/*
 * Fetches a web page whose address arrives in the starting intent's "url" extra. It keeps only the
 * divs whose class is exactly "row-fluid about", strips their "span3" columns, and shows the rest
 * in a WebView with local styling. The fetch and trimming run in LoadData off the UI thread,
 * behind a non-cancelable progress dialog. Restyling and loading into the WebView happen back on
 * the UI thread. Without a connection, it offers to open network settings instead.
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
import org.jsoup.select.Elements;

public class StaticContentActivity extends ActionBarActivity {

	private ActionBar mActionBar;
	private ConnectivityManager cm;
	private WebView webView;
	private ProgressDialog dialog;
	private int page;
	private String primeDiv = "row-fluid about";
	private String secondDiv = "body-content";
	private String str_url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_static_content);

		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		mActionBar = getSupportActionBar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor(getString(R.color.actionbar_bg_color))));
		getSupportActionBar().setTitle("About Cashora");

		// Assumes the starting intent carries extras; "url" is the page passed to Jsoup.
		Bundle b = getIntent().getExtras();
		page = b.getInt("page");
		str_url = b.getString("url");
		webView = (WebView) findViewById(R.id.webview);
		// Only static HTML is loaded, with JavaScript off; overview mode zooms out so wide content
		// fits the view width.
		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setLoadWithOverviewMode(true);

		if (cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected()) {
			new LoadData().execute();
		} else {
			showAlert();
		}
	}

	public void showAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Verifying Network Connectivity");
		alert.setMessage("You need Internet Connection to proceed further.\n"
				+ "Do you wish to enable it now ? ");
		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				android.os.Process.killProcess(android.os.Process.myPid());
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	private class LoadData extends AsyncTask<Void, Void, Elements> {
		String html = new String();
		Document doc = null;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(StaticContentActivity.this);
			dialog.setCancelable(false);
			dialog.setMessage("Loading");
			dialog.show();
		}

		@Override
		protected Elements doInBackground(Void... params) {

			try {
				// The timeout is in milliseconds, so 100000 allows the fetch up to 100 seconds; an
				// IOException leaves doc null.
				doc = Jsoup.connect(str_url).timeout(100000).get();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// page could not be fetched: show empty content
			if (doc == null) {
				return new Elements();
			}

			// The attribute selector matches the whole class value, so a div with the classes
			// reordered or an extra class would not match.
			Elements alldivs = doc.select("div[class=" + "\"" + primeDiv
					+ "\"" + "]");
			Elements removediv = alldivs.select("div[class=" + "\"" + "span3"
					+ "\"]");
			// Removing the span3 divs detaches them from the document, so they also drop out of
			// the HTML that alldivs renders.
			removediv.remove();

			return alldivs;
		}

		@Override
		protected void onPostExecute(Elements result) {
			super.onPostExecute(result);

			// Rewrites the page's inline styles so the injected stylesheet controls headings and
			// paragraphs. For example, paragraphs become justified divs and widths of 32.8993932%
			// become 100%. An empty result gives an empty body.
			String str_content = result
					.toString()
					.replace(
							"<h3 style=\"padding: 8px 0 16px; font-size:1.2em;\">",
							"<h3>")
					.replaceAll("width:32.8993932%", "width:100%")
					.replaceAll("<p style=\" text-align: justify;\">",
							"<div style=\"text-align: justify;\">")
					.replaceAll("</p>", "</div>")
					.replaceAll("style=\"padding: 10px;\"", "");

			String strContent = "<!DOCTYPE HTML><html><head><style>@font-face { font-family: 'RobotoCondensed'; src: url('file:///android_asset/fonts/RobotoCondensed-Regular.ttf'); } body { font-family:'RobotoCondensed'; font-size:15px; color:rgb(78, 78, 78); max-width: 100%; width:auto; height: auto; padding:10px; } h3 {padding: 4px 0 4px; font-size:1.2em; color: #ff7a00; } p { text-align: justify; color: #606060; } </style></head><body>"
					+ str_content + "</body></html>";

			webView.loadDataWithBaseURL(null, strContent, "text/html", "utf-8",
					null);
			// The dialog closes only after the content is handed to the WebView. doInBackground
			// always returns non-null Elements, so this line is reached even when the fetch
			// failed.
			dialog.cancel();
		}
	}
}
