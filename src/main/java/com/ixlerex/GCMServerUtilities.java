/*
 * Registers a device with the server by sending its GCM id and IMEI in a single GET request, and
 * retries failed attempts with a delay that starts at a random value and then doubles. register
 * owns the retry loop and the GCMRegistrar flag. post makes one attempt and reports every failure
 * as an IOException, so the loop treats all failures alike.
 */
package com.ixlerex;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

public final class GCMServerUtilities {
	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random();
	private static String TAG = "finder";

	/**
	 * Register this account/device pair within the server.
	 * 
	 */ 
	public static void register(final Context context, final String gcmid, final String imei) {
		// The delay starts between 2000 and 2999 ms and doubles after each sleep; with a start of
		// 2500 the four waits are 2500, 5000, 10000 and 20000 ms.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			try {
				post(gcmid,imei);
				// This line is reached only when post returned without throwing, which means the
				// server answered HTTP 200.
				GCMRegistrar.setRegisteredOnServer(context, true);
				return;
			} catch (IOException e) {

				// After the fifth failure the method returns without sleeping and leaves the
				// registered flag unchanged.
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {

					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// Interrupted while waiting - stop retrying.
					Thread.currentThread().interrupt();
					return;
				}
				backoff *= 2;
			}

		}
	}

	private static void post(String gcmid, String imei) throws IOException {
		String mtype="A";
		String gcm_url="http://www.app-host.example/api/index.php?action=putGCM&deviceid="+gcmid+"&imei="+imei+"&mtype="+mtype;
		URL url = new URL(gcm_url);
		URLConnection conn = url.openConnection();
		 if ( !( conn instanceof HttpURLConnection ) )
		        throw new IOException("Not an HTTP connection");
		 
		        try{    
		HttpURLConnection httpConn = (HttpURLConnection) conn;
		            httpConn.setAllowUserInteraction(false);
		            httpConn.setInstanceFollowRedirects(true);
		            httpConn.setRequestMethod("GET");
		            httpConn.connect(); 
		            int response = httpConn.getResponseCode();    
		            if( response == HttpURLConnection.HTTP_OK ) {
		                httpConn.getInputStream().close();
		                httpConn.disconnect();
		            } else {
		                throw new IOException("Server answered " + response);
		            }
		        }
		        catch( Exception e ) {
		            throw new IOException("Error connecting");            
		        } // end try-catch


		
	}


}
