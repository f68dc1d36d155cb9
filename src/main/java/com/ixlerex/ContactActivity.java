/*
 * Builds a contact form whose submit button hands the typed name, email, phone, location and
 * comment to an email app the user picks. The spinner listener stores the chosen subject label in
 * strSubject, and onClick reads it, so a message can only be composed after the spinner has
 * reported a selection. Problems are shown as Crouton alerts rather than dialogs. Both the Up
 * button and Back close the activity.
 */
package com.ixlerex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class ContactActivity extends ActionBarActivity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {
	private ActionBar mActionBar;
	private Spinner spinner_subject;
	private EditText et_name, et_email, et_phone_no, et_location, et_comment;
	private Button btnSubmit;
	private int cat_post;
	private String str_url, strSubject;
	private ProgressDialog dialog;
	private String primeDiv = "row-fluid about";
	private String secondDiv = "body-content";
	private WebView webView;

	/**
	 * Entry 0 is a placeholder label; onClick refuses to compose a message while it is selected,
	 * and every other label ends up in the email subject.
	 */
	private static final String[] subjectArray = { "Subject", "Sales", "Tracking", "Technical", "Sponsorship" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);

		// Drops any Crouton alerts still queued from an earlier screen so they do not appear over
		// this form.
		Crouton.cancelAllCroutons();

		mActionBar = getSupportActionBar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor(getString(R.color.actionbar_bg_color))));
		getSupportActionBar().setTitle("Contact Us");

		btnSubmit = (Button) findViewById(R.id.btnSubmit);

		et_name = (EditText) findViewById(R.id.et_name);
		et_email = (EditText) findViewById(R.id.et_email);
		et_phone_no = (EditText) findViewById(R.id.et_phone_no);
		et_location = (EditText) findViewById(R.id.et_location);
		et_comment = (EditText) findViewById(R.id.et_comment);
		spinner_subject = (Spinner) findViewById(R.id.spinner_subject);

		btnSubmit.setOnClickListener(this);
		spinner_subject.setOnItemSelectedListener(this);

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				subjectArray);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_subject.setAdapter(dataAdapter);

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int postition, long arg3) {
		// Keeps the label text rather than the position, because onClick both compares it with
		// "Subject" and builds the subject line from it, e.g. choosing Sales gives "Rewards:
		// Sales".
		strSubject = parent.getItemAtPosition(postition).toString();
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSubmit:

			// Only the subject is checked; the text fields are not, so empty fields are sent as
			// empty values after their labels.
			if (!strSubject.equals("Subject")) {
				String share = "Full Name : " + et_name.getText().toString() + "\nEmail : "
						+ et_email.getText().toString() + "\nPhone No. : " + et_phone_no.getText().toString()
						+ "\nLocation : " + et_location.getText().toString() + "\nComment : "
						+ et_comment.getText().toString();
				Intent iShare = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type limits the offered apps to those that handle email
				// messages.
				iShare.setType("message/rfc822");
				// EXTRA_EMAIL takes an array of recipient addresses, so even a single address goes
				// in a one-element array.
				iShare.putExtra(Intent.EXTRA_EMAIL, new String[] { "sales@rewards.example" });
				iShare.putExtra(Intent.EXTRA_SUBJECT, "Rewards: " + strSubject);
				iShare.putExtra(Intent.EXTRA_TEXT, share);
				// Wrapping in a chooser shows the app picker on every send instead of using a
				// remembered default.
				startActivity(Intent.createChooser(iShare, "Share via"));
			} else {
				showToastAlert("Oops! Choose e-mail subject");
			}

			break;

		default:
			break;
		}
	}

	public void showToastAlert(String text) {
		Crouton.showText(ContactActivity.this, text, Style.ALERT);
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
		// Reports every menu item as handled, including ids the switch ignores.
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
