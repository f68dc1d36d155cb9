/*
 * Shows a full-screen splash layout and, from a background thread, waits up to splashTime
 * milliseconds. It then opens MainActivity as the root of a new task and closes itself.
 */
package com.ixlerex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;
import android.view.WindowManager;

public class SplashActivity extends ActionBarActivity {

	// Splash screen timer
	protected boolean active = true;
	protected int splashTime = 5000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or the request fails at
		// runtime.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);

		// measures timer duration of Intro screen
		Thread splashThread = new Thread() {
			public void run() {
				try {
					int waited = 0;

					// Waits in 100 ms steps, so 5000 gives 50 sleeps. Time only counts while
					// active is true, and the loop exits early once it is false.
					while (active && (waited < splashTime)) {
						sleep(100);
						if (active) {
							waited += 100;
						}
					}
				} catch (Exception e) {

				} finally {
					// after duration of Intro Finished, it will call Main
					// activity, unless the user has left with back
					if (!isFinishing()) {
						finish();
						Intent i = new Intent(SplashActivity.this,
								MainActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
					}
				}
			}
		};
		splashThread.start();
	}
}
