/*
 * Shows a referral screen that lets the user pass on a personal referral link by SMS, one chat
 * app, email or the system share sheet. onCreateView inflates the layout, then onActivityCreated
 * finds the six text views, reads the stored user id into strRef and attaches one click listener
 * per channel. Each listener builds the same body: the strTellFriend string, a space, then the
 * referral link ending in strRef. The chat, email and share listeners first check the active
 * network and call showAlert when offline; the SMS listener skips that check.
 */
package com.ixlerex.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlerex.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class TellFriendFragment extends Fragment {
	private Typeface tf_regular;
	private TextView tv_referral_title, tv_referral_link, tv_referral_sms, tv_referral_whatsapp,
	tv_referral_email, tv_referral_share;
	/**
	 * User id read once in onActivityCreated; every link and message body appends it as the ref
	 * parameter.
	 */
	private String strRef;

	private ClipboardManager clipboard;
	/**
	 * Name of the private preferences file that both myPreferences and editor open.
	 */
	private String USER="user_pref";
	private SharedPreferences myPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * Queried again on every click, so each network check reflects the connection at tap time.
	 */
	private ConnectivityManager cm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tell_friend_fragment, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Clears croutons still queued from an earlier screen so their alerts do not show over
		// this one.
		Crouton.cancelAllCroutons();
		// The typeface loaded here is applied to all six text views below.
		tf_regular = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Thin.ttf");
		cm =(ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		myPreferences     = getActivity().getSharedPreferences(USER,Context.MODE_PRIVATE);
		editor           = getActivity().getSharedPreferences(USER,Context.MODE_PRIVATE).edit();
		clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

		// Falls back to an empty string when no id is stored under "str_user_id", so the link
		// still builds.
		strRef=myPreferences.getString("str_user_id", "");

		// getView() returns the layout that onCreateView inflated, which is why these lookups wait
		// until this callback.
		tv_referral_title=(TextView)getView().findViewById(R.id.tv_referral_title);
		tv_referral_link=(TextView)getView().findViewById(R.id.tv_referral_link);
		tv_referral_sms=(TextView)getView().findViewById(R.id.tv_referral_sms);
		tv_referral_whatsapp=(TextView)getView().findViewById(R.id.tv_referral_whatsapp);
		tv_referral_email=(TextView)getView().findViewById(R.id.tv_referral_email);
		tv_referral_share=(TextView)getView().findViewById(R.id.tv_referral_share);

		tv_referral_link.setText("http://www.refshare.example/?ref="+strRef);

		tv_referral_title.setTypeface(tf_regular);
		tv_referral_link.setTypeface(tf_regular);
		tv_referral_sms.setTypeface(tf_regular);
		tv_referral_whatsapp.setTypeface(tf_regular);
		tv_referral_email.setTypeface(tf_regular);
		tv_referral_share.setTypeface(tf_regular);

		tv_referral_sms.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

				String strSmsBody=getResources().getString(R.string.strTellFriend);
				strSmsBody=strSmsBody+" "+"http://www.refshare.example/?ref="+strRef;
				Intent smsIntent = new Intent(Intent.ACTION_VIEW);
				// This type targets the SMS composer, and "sms_body" pre-fills its text; if no app
				// handles it, the catch shows a toast instead of letting startActivity throw.
				smsIntent.setType("vnd.android-dir/mms-sms");
				smsIntent.putExtra("sms_body",strSmsBody);
				try {
					startActivity(smsIntent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), "No messaging app found", Toast.LENGTH_SHORT).show();
				}
			}
		});

		tv_referral_whatsapp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All three conditions must hold: an active network exists, it is available and it
				// is connected; otherwise the user gets the settings dialog.
				if( cm.getActiveNetworkInfo() != null &&
						cm.getActiveNetworkInfo().isAvailable() &&
						cm.getActiveNetworkInfo().isConnected() ) {
					Intent whatsappIntent = new Intent(android.content.Intent.ACTION_SEND);
					whatsappIntent.setType("text/plain");
					String strWhatsappBody=getResources().getString(R.string.strTellFriend);
					strWhatsappBody=strWhatsappBody+" "+"http://www.refshare.example/?ref="+strRef;
					// setPackage limits the send to the one app named here, and the chooser below
					// uses the message body itself as its title.
					whatsappIntent.setPackage("com.whatsapp");
					if(whatsappIntent != null)
					{
						whatsappIntent.putExtra(Intent.EXTRA_TEXT, strWhatsappBody);
						startActivity(Intent.createChooser(whatsappIntent, strWhatsappBody));
					}else{
						showToastAlert("Oops! WhatsApp not found");
					}
				}else{
					showAlert();
				}
			}
		});

		tv_referral_email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( cm.getActiveNetworkInfo() != null &&
						cm.getActiveNetworkInfo().isAvailable() &&
						cm.getActiveNetworkInfo().isConnected() ) {

					String referralBody=getResources().getString(R.string.strTellFriend);
					referralBody=referralBody+" "+"http://www.refshare.example/?ref="+strRef;
					Intent referralIntent = new Intent(Intent.ACTION_SEND);
					// Any app accepting ACTION_SEND with this type can appear in the chooser, with
					// the fixed subject and the referral body filled in.
					referralIntent.setType("text/html");
					referralIntent.putExtra(Intent.EXTRA_SUBJECT, "Refshare Referral");
					referralIntent.putExtra(Intent.EXTRA_TEXT, referralBody);
					startActivity(Intent.createChooser(referralIntent, "Email:"));
				}else{
					showAlert();
				}
			}
		});
		tv_referral_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( cm.getActiveNetworkInfo() != null &&
						cm.getActiveNetworkInfo().isAvailable() &&
						cm.getActiveNetworkInfo().isConnected() ) {
					String shareBody = getResources().getString(R.string.strTellFriend);
					shareBody=shareBody+" "+"http://www.refshare.example/?ref="+strRef;
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(Intent.EXTRA_TEXT,shareBody);
					// Plain text lets any app that accepts shared text appear under the "Share
					// Via" chooser title.
					startActivity(Intent.createChooser(sharingIntent, "Share Via"));

				}else{
					showAlert();
				}
			}
		});
	}
	/**
	 * Offers to open the wireless settings screen; "Yes" leaves this fragment, and nothing retries
	 * the share afterwards, so the user must tap the channel again.
	 */
	public void showAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Verifying Network Connectivity");
		builder.setMessage("You need Internet Connection to proceed further.\nDo you wish to enable it now ? ");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});   
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Shows the message as an ALERT-styled crouton attached to the hosting activity rather than as
	 * a toast.
	 */
	public void showToastAlert(String data){
		Crouton.showText(getActivity(), data, Style.ALERT);
	}
}
